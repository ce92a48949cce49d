/*
 * Adds a footer to every page of an existing PDF file and writes the result in place. Each page is
 * rasterized with PdfRenderer into a white bitmap. That bitmap is drawn onto a same-size page of a
 * new PdfDocument, with the generated line on the left and "Page n of m" on the right. The new
 * document goes to a temp file beside the original, which then replaces it, so page content
 * becomes a bitmap rather than vector text.
 */
package com.welbelix.solsaza.delivery

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.io.use

private const val TAG = "QuotePdfFooterOverlay"

/**
 * Stamps footer on already-generated PDFs only.
 */
object QuotePdfFooterOverlay {

    /**
     * Returns true only if the replaced file is non-empty. A failure while pages are built or the
     * temp file is written deletes the temp file and leaves the original unchanged.
     */
    fun stamp(
        outputFile: File,
        generatedLine: String,
    ): Boolean {
        if (!outputFile.isFile || outputFile.length() <= 0L) return false
        // The renderer keeps the original open until the end, so the new PDF is written to a
        // separate file rather than over the one being read.
        return ParcelFileDescriptor.open(outputFile, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).use { renderer ->
                try {
                    val pageCount = renderer.pageCount
                    if (pageCount <= 0) {
                        Log.w(TAG, "Footer stamp skipped: no pages")
                        // This return leaves stamp itself, and the use blocks still close the
                        // renderer and descriptor.
                        return false
                    }
                    val doc = PdfDocument()
                    val tmp = File(outputFile.parentFile, "${outputFile.name}.footer.tmp")
                    try {
                    for (i in 0 until pageCount) {
                        renderer.openPage(i).use { page ->
                            val info = PdfDocument.PageInfo.Builder(page.width, page.height, i + 1).create()
                            val docPage = doc.startPage(info)
                            try {
                            val canvas = docPage.canvas
                            // Each page gets one ARGB_8888 bitmap at 4 bytes per pixel, for
                            // example about 7.7 MB for 1200 by 1600. It is recycled as soon as it
                            // is drawn.
                            val bmp = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                            // Areas the renderer leaves blank would otherwise stay transparent, so
                            // the background is filled white first.
                            bmp.eraseColor(Color.WHITE)
                            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                            canvas.drawBitmap(bmp, 0f, 0f, null)
                            bmp.recycle()
                            drawFooter(
                                canvas = canvas,
                                pageWidth = page.width,
                                pageHeight = page.height,
                                generatedLine = generatedLine,
                                pageNumber = i + 1,
                                pageCount = pageCount,
                            )
                            } finally {
                                // Every started page is finished, even when drawing throws.
                                doc.finishPage(docPage)
                            }
                        }
                    }
                    FileOutputStream(tmp).use { doc.writeTo(it) }
                    } catch (e: Exception) {
                        // The partial temp file is removed, and the outer catch turns the error
                        // into false.
                        tmp.delete()
                        throw e
                    } finally {
                        doc.close()
                    }
                    // If the delete or the rename fails, the temp file is copied over the original
                    // and then deleted.
                    if (!outputFile.delete() || !tmp.renameTo(outputFile)) {
                        tmp.copyTo(outputFile, overwrite = true)
                        tmp.delete()
                    }
                    outputFile.length() > 0L
                } catch (e: Exception) {
                    Log.e(TAG, "Footer stamp failed", e)
                    false
                }
            }
        }
    }

    private fun drawFooter(
        canvas: Canvas,
        pageWidth: Int,
        pageHeight: Int,
        generatedLine: String,
        pageNumber: Int,
        pageCount: Int,
    ) {
        // Sizes scale with the page and are clamped. A 1200 by 1600 page gives font 13.2, bottom
        // margin 44.8 (baseline 1555.2) and side margin 48. A 595 by 842 page gives font 9, bottom
        // margin about 23.6 and side margin 24.
        val fontSize = (pageWidth * 0.011f).coerceIn(9f, 14f)
        val marginBottom = (pageHeight * 0.028f).coerceIn(18f, 48f)
        val footerY = pageHeight - marginBottom
        val marginX = (pageWidth * 0.04f).coerceIn(24f, 56f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#6b7280")
            textSize = fontSize
            textAlign = Paint.Align.LEFT
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        // Right alignment makes the x value the right edge of the page-number text.
        val pagePaint = Paint(paint).apply { textAlign = Paint.Align.RIGHT }

        if (generatedLine.isNotBlank()) {
            // A blank line leaves only the page number. The text is drawn on one line without
            // wrapping.
            canvas.drawText(generatedLine, marginX, footerY, paint)
        }
        canvas.drawText("Page $pageNumber of $pageCount", pageWidth - marginX, footerY, pagePaint)
    }
}
