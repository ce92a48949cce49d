/*
 * Renders a quote document off the main thread, then hands it to an email app either as a hosted
 * view link or as a PDF attachment, depending on the resolved attachment mode. In hosted-link mode
 * it resets the shared upload hint and view URL on Nivo78DocHostRuntime, then waits up to two
 * minutes for the link flow. If that flow did not open email, it retries a link-only compose when
 * a view URL was uploaded, or otherwise falls through to PDF delivery. Any outcome that opened an
 * email UI is returned at once; failures end in a user message, a log line, or both.
 */
package com.welbelix.solsaza.delivery

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.welbelix.solsaza.platform.AppLog
import com.solsaza.core.FeatureManager
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.export.QuoteAttachmentMode
import com.solsaza.logic.export.QuoteDeliveryPolicy
import com.solsaza.logic.export.QuoteEmailHandoffOutcome
import com.solsaza.logic.export.openedEmailUi
import com.solsaza.network.Nivo78DocHostRuntime
import com.solsaza.ui.UiCopy
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun deliverDocumentEmailHandoff(
    renderedHtml: Ref.ObjectRef<String?>,
    forcePdfForEmail: Boolean,
    deliveryContext: Context,
    kind: CustomerEmailKind,
    recipientEmail: String,
    subject: String,
    chooserTitle: String,
    onError: QuoteDeliveryErrorSink,
    quote: Quote,
    client: BusinessClient,
    displayDateLabel: String,
    includeApprovalPackFooter: Boolean
): QuoteEmailHandoffOutcome {
    // The HTML goes into the caller's ref, so the caller can still read it if a later step returns
    // early or throws.
    renderedHtml.element =
        withContext(Dispatchers.Default) {
            renderedHtmlFor(
                context = deliveryContext,
                quote = quote,
                client = client,
                documentKind = kind,
                dateLabel = displayDateLabel,
                includeApprovalPackFooter = includeApprovalPackFooter
            )
        }
    // A null render throws here, before any delivery is attempted.
    val html = renderedHtml.element!!
    val registry = ClientManager.registryManager
    // Hosted links stay enabled unless the registry settings explicitly turn them off.
    val registryEmailLinks = registry?.settings?.hostedQuoteEmailLinksEnabled != false
    val attachmentMode =
        QuoteDeliveryPolicy.resolveAttachmentMode(
            forceAttachDocument = forcePdfForEmail,
            registryEmailLinksEnabled = registryEmailLinks,
            userTier = FeatureManager.getUserTier(),
            basicOnlyEdition = FeatureManager.basicOnlyEdition
        )
    var hostedLinkAttempted = false
    if (attachmentMode == QuoteAttachmentMode.HOSTED_LINK) {
        hostedLinkAttempted = true
        // Both shared fields are cleared first, so whatever is read after the attempt was set by
        // this attempt.
        Nivo78DocHostRuntime.lastHostedUploadFailureHint = ""
        Nivo78DocHostRuntime.lastHostedViewUrl = ""
        val linkOutcome =
            try {
                // 120_000 ms is two minutes. On timeout withTimeoutOrNull yields null instead of
                // throwing, so a null linkOutcome means either a timeout or a null result from
                // hostedLinkOutcome. The catch handles a TimeoutCancellationException that escapes
                // from an inner timeout.
                withTimeoutOrNull(120_000L) {
                    hostedLinkOutcome(
                        deliveryContext,
                        quote,
                        client,
                        kind,
                        html,
                        recipientEmail,
                        displayDateLabel,
                        includeApprovalPackFooter,
                        subject,
                        chooserTitle
                    )
                }
            } catch (_: TimeoutCancellationException) {
                AppLog.w("QuoteDocumentDelivery", "Hosted link delivery timed out")
                Nivo78DocHostRuntime.lastHostedUploadFailureHint = "host_timeout"
                null
            }
        // A null outcome with no recorded hint is labelled host_timeout, so the failure logs below
        // always carry a reason.
        if (linkOutcome == null && Nivo78DocHostRuntime.lastHostedUploadFailureHint.isBlank()) {
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = "host_timeout"
        }
        if (linkOutcome != null && linkOutcome.openedEmailUi()) {
            return linkOutcome
        }
        // A non-empty view URL means the upload succeeded but compose did not open. The link is
        // then reused, and the PDF attachment is skipped.
        val uploadedViewUrl = Nivo78DocHostRuntime.lastHostedViewUrl.trim()
        if (uploadedViewUrl.isNotEmpty()) {
            AppLog.w(
                "QuoteDocumentDelivery",
                "Hosted view link uploaded but compose did not open; skipping PDF attachment"
            )
            withContext(Dispatchers.Main.immediate) { skipPdfAttachmentBlock() }
            val composeRetry =
                QuoteDocumentDelivery.composeHostedLinkEmail(
                    deliveryContext,
                    kind,
                    recipientEmail,
                    subject,
                    uploadedViewUrl,
                    chooserTitle
                )
            // A null retry, or one that opened no email UI, moves on to the clipboard fallback.
            if (composeRetry?.openedEmailUi() == true) {
                return composeRetry
            }
            UiCopy.quote
            // The clipboard is written on the main dispatcher. If the service is not a
            // ClipboardManager, the copy is skipped but the message below is still shown.
            withContext(Dispatchers.Main.immediate) {
                (deliveryContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                    ?.setPrimaryClip(ClipData.newPlainText("View link", uploadedViewUrl))
            }
            onError.showError(
                title = "Email",
                msg =
                    "View link copied (starts with https://quotes.example/q/v/). Open Gmail, paste into the message body, and send."
            )
            // This path ends without trying PDF delivery.
            return QuoteEmailHandoffOutcome.MailtoOnly
        }
        AppLog.w(
            "QuoteDocumentDelivery",
            "Hosted link did not open email (hint=${Nivo78DocHostRuntime.lastHostedUploadFailureHint}); trying PDF"
        )
        withContext(Dispatchers.Main.immediate) { pdfFallbackBlock() }
    }
    val pdfOutcome =
        QuoteDocumentDelivery.deliverPdfEmailFromHtml(
            deliveryContext,
            html,
            quote,
            kind,
            recipientEmail,
            chooserTitle,
            subject,
            onError
        )
    // The fallback note appears only when a hosted link was tried first and the PDF path then
    // opened email with a non-link outcome.
    if (
        hostedLinkAttempted &&
            pdfOutcome.openedEmailUi() &&
            pdfOutcome != QuoteEmailHandoffOutcome.LinkDelivered
    ) {
        onError.showError(
            title = "Note",
            msg = QuoteDocumentDelivery.hostedLinkFallbackUserMessage()
        )
    }
    // Only failed handoffs are logged, with the hosted flag and the last upload hint.
    if (!pdfOutcome.openedEmailUi()) {
        AppLog.w(
            "QuoteDocumentDelivery",
            "Quote email handoff failed (hosted=${hostedLinkAttempted} hint=${Nivo78DocHostRuntime.lastHostedUploadFailureHint})"
        )
    }
    return pdfOutcome
}
