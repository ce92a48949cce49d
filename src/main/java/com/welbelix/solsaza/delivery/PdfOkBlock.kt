/*
 * Writes quote HTML to the given PDF file via PdfPrintAdapter after a cancellation check,
 * returning the adapter's success flag.
 */
package com.welbelix.solsaza.delivery

import android.app.Activity

import com.solsaza.logic.billing.Quote

import java.io.File

import kotlinx.coroutines.yield

suspend fun pdfOkBlock(
    activity: Activity,
    quote: Quote,
    html: String,
    pdfFile: File,
    generatedFooterLine: String,
): Boolean {
    yield()
    return PdfPrintAdapter.writeHtmlToPdf(activity, quote, html, pdfFile, generatedFooterLine)
}
