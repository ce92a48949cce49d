/*
 * Builds the quote's HTML and hands it to an email app through deliverPdfEmailFromHtml, always
 * returning a handoff outcome. When no resumed activity is found, it logs a warning and uses the
 * plain context instead. Cancellation is passed on, not reported. Any other failure shows a
 * generic error dialog through the sink and returns Failed.
 */
package com.welbelix.solsaza.delivery

import android.content.Context

import com.welbelix.solsaza.platform.AppLog
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.export.QuoteEmailHandoffOutcome
import com.solsaza.logic.export.openedEmailUi

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope

@Suppress("LongParameterList")
/**
 * Renders the quote and hands it to an email app; if that fails after the HTML was rendered,
 * retries once as a PDF-only handoff before reporting an error.
 */
suspend fun deliverDocumentEmailBlock(
    context: Context,
    sink: QuoteDeliveryErrorSink,
    forcePdfForEmail: Boolean,
    kind: CustomerEmailKind,
    recipientEmail: String,
    subject: String,
    chooserTitle: String,
    quote: Quote,
    client: BusinessClient,
    displayDateLabel: String,
    includeApprovalPackFooter: Boolean,
): QuoteEmailHandoffOutcome {
    val composeActivity = QuoteDeliveryActivityHost.composeActivity(context)
    if (composeActivity == null) {
        AppLog.w(
            "QuoteDocumentDelivery",
            "No resumed activity (context=${context.javaClass.simpleName}); PDF/Gmail may fail",
        )
    }
    // Prefers the resumed activity so that PDF and chooser launches have an activity context;
    // otherwise it uses whatever context the caller passed.
    val deliveryContext = composeActivity ?: context
    // Holds rendered HTML so the catch can try a PDF-only fallback.
    var fallbackHtml: String? = null
    return try {
        coroutineScope {
            val html = QuoteDocumentDelivery.generateQuoteHtml(
                context = deliveryContext,
                type = quote.type,
                quote = quote,
                client = client,
                displayDateLabel = displayDateLabel,
                requiredSignatureRole = when {
                    // A signature role is required only for EMAIL_EMAIL without forced PDF; for
                    // example, forcePdfForEmail = true gives null even for EMAIL_EMAIL.
                    forcePdfForEmail || kind != CustomerEmailKind.EMAIL_EMAIL -> null
                    else -> SignatureRole.OPERATOR
                },
                includeApprovalPackFooter = includeApprovalPackFooter,
            )
            // This is set only after generation succeeds, so a throw inside generateQuoteHtml
            // leaves it null and skips the retry below.
            fallbackHtml = html
            QuoteDocumentDelivery.deliverPdfEmailFromHtml(
                deliveryContext,
                html,
                quote,
                kind,
                recipientEmail,
                chooserTitle,
                subject,
                sink,
            )
        }
    } catch (e: Throwable) {
        // Rethrowing cancellation keeps a cancelled coroutine from showing an error dialog.
        if (e is CancellationException) throw e
        AppLog.logFailure("QuoteDocumentDelivery", "Quote email delivery failed", e)
        fallbackHtml?.let { html ->
            val pdfOnly = runCatching {
                // The retry repeats the same call with the same HTML. Cancellation inside it is
                // rethrown; any other failure becomes null.
                QuoteDocumentDelivery.deliverPdfEmailFromHtml(
                    deliveryContext,
                    html,
                    quote,
                    kind,
                    recipientEmail,
                    chooserTitle,
                    subject,
                    sink,
                )
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            // A retry result counts only if openedEmailUi accepts it; otherwise control falls
            // through to the error dialog.
            if (pdfOnly != null && openedEmailUi(pdfOnly)) {
                return pdfOnly
            }
        }
        sink.showError("Email Error", "Could not open email. Try again.")
        QuoteEmailHandoffOutcome.Failed
    } finally {
        fallbackHtml = null
    }
}
