/*
 * Hands an existing PDF file to an email app through QuoteEmailHandoff. It uses the activity when
 * one is given, and otherwise the plain context. The body text comes from pdfEmailAttachedBody for
 * the given kind.
 */
package com.welbelix.solsaza.delivery

import android.app.Activity
import android.content.Context

import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.export.QuoteEmailHandoffOutcome

import java.io.File

import kotlinx.coroutines.yield

suspend fun pdfEmailOutcomeBlock(
    composeActivity: Activity?,
    context: Context,
    pdfFile: File,
    recipientEmail: String,
    subject: String,
    kind: CustomerEmailKind,
    chooserTitle: String,
): QuoteEmailHandoffOutcome {
    // Suspends briefly first, so a cancelled caller stops here before any email app is launched.
    yield()
    return QuoteEmailHandoff.launchPdfEmail(
        composeActivity ?: context,
        pdfFile,
        recipientEmail,
        subject,
        QuoteDocumentDelivery.pdfEmailAttachedBody(kind),
        chooserTitle,
        kind,
    )
}
