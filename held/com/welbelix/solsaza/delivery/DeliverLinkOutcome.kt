/*
 * Runs the hosted-link delivery of a quote and turns any failure into null, while still letting
 * coroutine cancellation through. Every argument goes unchanged to
 * QuoteDocumentDelivery.deliverAsHostedLinkFromHtml. On an error, the failure is logged. If no
 * earlier step has recorded a reason, a short failure hint is then stored in the shared
 * Nivo78DocHostRuntime.lastHostedUploadFailureHint field.
 */
package com.welbelix.solsaza.delivery

import android.content.Context
import com.welbelix.solsaza.platform.AppLog
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.export.QuoteEmailHandoffOutcome
import com.solsaza.network.Nivo78DocHostRuntime
import kotlin.coroutines.cancellation.CancellationException

private suspend fun deliverLinkOutcome(
    deliveryContext: Context,
    quote: Quote,
    client: BusinessClient,
    kind: CustomerEmailKind,
    html: String,
    recipientEmail: String,
    displayDateLabel: String,
    includeApprovalPackFooter: Boolean,
    subject: String,
    chooserTitle: String
): QuoteEmailHandoffOutcome? =
    try {
        // Any other Throwable from the handoff is logged and turned into null; cancellation is
        // passed on to the caller.
        QuoteDocumentDelivery.deliverAsHostedLinkFromHtml(
            context = deliveryContext,
            quote = quote,
            client = client,
            kind = kind,
            html = html,
            recipientEmail = recipientEmail,
            displayDateLabel = displayDateLabel,
            includeApprovalPackFooter = includeApprovalPackFooter,
            subject = subject,
            chooserTitle = chooserTitle
        )
    } catch (e: CancellationException) {
        // Rethrown before the generic catch below, which would otherwise swallow it, because
        // CancellationException is also a Throwable.
        throw e
    } catch (e: Throwable) {
        AppLog.logFailure("QuoteDocumentDelivery", "Hosted link handoff error", e)
        // A hint set earlier, for example while building the upload package, is kept and not
        // overwritten by this generic one.
        if (Nivo78DocHostRuntime.lastHostedUploadFailureHint.isBlank()) {
            // A "non-premultiplied" bitmap error is blamed on the embedded logo.
            Nivo78DocHostRuntime.lastHostedUploadFailureHint =
                if (e.message?.contains("non-premultiplied", ignoreCase = true) == true) {
                    "logo_embed_failed"
                } else {
                    "package_build_failed"
                }
        }
        // Null means no outcome was produced, and the hint field carries the reason.
        null
    }
