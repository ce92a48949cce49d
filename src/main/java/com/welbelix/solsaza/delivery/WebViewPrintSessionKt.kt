package com.welbelix.solsaza.delivery

import android.app.Activity
import android.graphics.pdf.PdfDocument
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "WebViewPrintSession"

/**
 * The export is given up to 45 seconds.
 */
private const val EXPORT_TIMEOUT_MS = 45_000L

private const val LAYOUT_INITIAL_DELAY_MS = 300L

private const val LAYOUT_STABILIZE_MS = 3_000L

/**
 * Renders [html] in an off-screen WebView of [hostActivity] and writes it to [outputFile] as a PDF of
 * [QuotePdfPrintDimensions] pages, then stamps the footer ([QuotePdfFooterOverlay]). [hiddenWorkDir] is
 * deleted afterwards; [sourceHtmlFile] stays for the caller.
 */
internal class WebViewPrintSession(
    private val hostActivity: Activity,
    private val lifecycleOwner: LifecycleOwner,
    private val html: String,
    private val baseUrl: String,
    private val outputFile: File,
    private val sourceHtmlFile: File,
    private val hiddenWorkDir: File?,
    private val printFooterGeneratedLine: String,
) {
    /** False when the page cannot be laid out or written, the host goes away, or the export times out. */
    suspend fun run(): Boolean = withContext(Dispatchers.Main.immediate) {
        // Lets draw() paint the whole laid-out page, not only a screen-sized part of it.
        runCatching { WebView.enableSlowWholeDocumentDraw() }
        val webView = WebView(hostActivity)
        try {
            withTimeoutOrNull(EXPORT_TIMEOUT_MS) { renderToPdf(webView) }
                ?: false.also { Log.w(TAG, "PDF export timed out") }
        } catch (e: Exception) {
            Log.w(TAG, "PDF export failed (source ${sourceHtmlFile.name})", e)
            false
        } finally {
            webView.destroy()
            DocumentWebViewHtml.cleanup(hiddenWorkDir)
        }
    }

    private suspend fun renderToPdf(webView: WebView): Boolean {
        val width = QuotePdfPrintDimensions.CONTENT_WIDTH_PX
        val pageHeight = QuotePdfPrintDimensions.CONTENT_HEIGHT_PX
        val loaded = CompletableDeferred<Unit>()
        webView.settings.javaScriptEnabled = false
        // The packaged logo sits as a file beside the HTML in the work directory.
        webView.settings.allowFileAccess = true
        webView.setInitialScale(100)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                loaded.complete(Unit)
            }
        }
        layout(webView, width, pageHeight)
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
        loaded.await()
        delay(LAYOUT_INITIAL_DELAY_MS)
        // Waits until the content height stops changing (images, fonts), at most LAYOUT_STABILIZE_MS.
        var contentHeight = webView.contentHeight
        var waited = 0L
        while (waited < LAYOUT_STABILIZE_MS) {
            delay(STABILIZE_STEP_MS)
            waited += STABILIZE_STEP_MS
            val now = webView.contentHeight
            if (now == contentHeight && now >= QuotePdfPrintDimensions.MIN_CONTENT_HEIGHT_PX) break
            contentHeight = now
        }
        if (contentHeight < QuotePdfPrintDimensions.MIN_CONTENT_HEIGHT_PX) return false
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return false
        layout(webView, width, contentHeight)
        val pageCount = (contentHeight + pageHeight - 1) / pageHeight
        val doc = PdfDocument()
        try {
            for (i in 0 until pageCount) {
                val page = doc.startPage(PdfDocument.PageInfo.Builder(width, pageHeight, i + 1).create())
                val canvas = page.canvas
                canvas.translate(0f, -(i * pageHeight).toFloat())
                canvas.clipRect(0, i * pageHeight, width, (i + 1) * pageHeight)
                webView.draw(canvas)
                doc.finishPage(page)
            }
            outputFile.parentFile?.mkdirs()
            FileOutputStream(outputFile).use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
        if (outputFile.length() <= 0L) return false
        // A failed stamp leaves the PDF without a footer, which is still sent.
        QuotePdfFooterOverlay.stamp(outputFile, printFooterGeneratedLine)
        return true
    }

    private fun layout(webView: WebView, width: Int, height: Int) {
        webView.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
        webView.layout(0, 0, width, height)
    }

    private companion object {
        const val STABILIZE_STEP_MS = 150L
    }
}
