/*
 * Renders quote HTML to a PDF file by way of an offscreen WebView session bound to a live host
 * Activity's lifecycle. writeHtmlToPdf checks the host, prepares the output folder and a
 * source-HTML copy, packages the HTML and its assets into a working folder, then hands everything
 * to WebViewPrintSession, whose run result it returns.
 */
package com.welbelix.solsaza.delivery

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import com.welbelix.solsaza.platform.isAliveForExternalLaunch
import com.solsaza.logic.billing.Quote
import java.io.File

private const val TAG = "PdfPrintAdapter"

internal object PdfPrintAdapter {

    suspend fun writeHtmlToPdf(
        context: Context,
        quote: Quote,
        html: String,
        outputFile: File,
        printFooterGeneratedLine: String,
    ): Boolean {
        val host = quoteDeliveryHostActivity(context) ?: return false
        if (!host.isAliveForExternalLaunch()) {
            Log.w(TAG, "PDF export skipped: activity not alive")
            return false
        }
        // The WebView session needs a LifecycleOwner; an Activity without one ends the export with
        // false.
        val lifecycleOwner = host as? LifecycleOwner
        if (lifecycleOwner == null) {
            Log.w(TAG, "PDF export skipped: no LifecycleOwner")
            return false
        }
        Log.d(TAG, "Starting PDF export (${html.length} chars) -> ${outputFile.absolutePath}")
        outputFile.parentFile?.mkdirs()
        // Deleting any earlier output means a leftover file from a past export cannot pass for a
        // fresh result.
        if (outputFile.exists()) outputFile.delete()
        // Sibling files are derived from the output name: for quote.pdf these are quote.src.html
        // and the quote.webview working folder.
        val sourceHtml = File(outputFile.parentFile, outputFile.nameWithoutExtension + ".src.html")
        sourceHtml.writeText(html, Charsets.UTF_8)

        val webViewWorkDir = File(outputFile.parentFile, outputFile.nameWithoutExtension + ".webview")
        val packaged = QuoteDocumentAssets.packageHtmlForPdf(context, quote, html, webViewWorkDir)
        val session = WebViewPrintSession(
            hostActivity = host,
            lifecycleOwner = lifecycleOwner,
            html = packaged.html,
            baseUrl = packaged.baseUrl,
            outputFile = outputFile,
            sourceHtmlFile = sourceHtml,
            hiddenWorkDir = packaged.workDir,
            printFooterGeneratedLine = printFooterGeneratedLine,
        )
        return session.run()
    }

    internal fun quoteDeliveryHostActivity(context: Context): Activity? =
        QuoteDeliveryActivityHost.composeActivity(context)
}
