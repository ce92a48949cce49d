package com.welbelix.solsaza

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Prints a report body (see TierReportPrintHtml): the body is wrapped in an HTML page, loaded in an
 * off-screen WebView, and the WebView's print adapter goes to the system print service once the
 * page has loaded. [context] must be an Activity, as PrintManager requires.
 */
object ReportWebViewPrinter {
    // Held until the print job is started, so the WebView is not collected while it loads.
    private var pendingWebView: WebView? = null

    fun printHtml(context: Context, jobName: String, htmlBody: String) {
        val webView = WebView(context)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                printManager.print(jobName, view.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
                pendingWebView = null
            }
        }
        pendingWebView = webView
        webView.loadDataWithBaseURL(
            null,
            "<html><head><meta charset=\"utf-8\"></head><body>$htmlBody</body></html>",
            "text/html",
            "UTF-8",
            null,
        )
    }
}
