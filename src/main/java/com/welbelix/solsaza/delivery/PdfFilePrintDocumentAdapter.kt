/*
 * Hands an existing PDF file to Android's print framework. The framework calls onLayout first,
 * which reports a page count read through PdfRenderer, then onWrite, which copies the file byte
 * for byte into the print destination. Both steps stop early when their cancellation signal is
 * already set.
 */
package com.welbelix.solsaza.delivery

import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Feeds an existing PDF file to [android.print.PrintManager], so Android's print UI can hand it
 * to a printer app.
 */
internal class PdfFilePrintDocumentAdapter(
    private val pdfFile: File,
    private val jobName: String,
) : PrintDocumentAdapter() {

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        // Cancellation is checked only once, before the file is read, so a cancel that arrives
        // during page counting is not seen.
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        // readPdfPageCount never throws, so an unreadable file still lays out, with
        // PAGE_COUNT_UNKNOWN as its page count.
        val info =
            PrintDocumentInfo
                .Builder(jobName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(readPdfPageCount(pdfFile))
                .build()
        callback.onLayoutFinished(info, true)
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback,
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onWriteCancelled()
            return
        }
        try {
            FileInputStream(pdfFile).use { input ->
                FileOutputStream(destination.fileDescriptor).use { output ->
                    input.copyTo(output)
                }
            }
            // The whole file is copied whatever ranges were asked for in pages, so ALL_PAGES is
            // reported rather than echoing pages back.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            Log.e("PdfFilePrintHandoff", "PDF write to print destination failed", e)
            callback.onWriteFailed(e.message)
        } finally {
            // The descriptor is closed after success and after failure; any close error is dropped
            // so it cannot replace the callback already sent.
            runCatching { destination.close() }
        }
    }

    /**
     * Any Throwable, including a malformed PDF, yields PAGE_COUNT_UNKNOWN instead of failing the
     * layout.
     */
    private fun readPdfPageCount(pdfFile: File): Int =
        try {
            ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer -> renderer.pageCount }
            }
        } catch (e: Throwable) {
            Log.w("PdfFilePrintHandoff", "Could not read PDF page count; using unknown", e)
            PrintDocumentInfo.PAGE_COUNT_UNKNOWN
        }
}
