/*
 * Sends a rendered quote or billing document to a customer by email, first as a hosted web-view
 * link and then as a PDF attachment if that fails. The document HTML is rendered once and the same
 * string feeds both paths. The hosted path builds a package, uploads it and opens a compose screen
 * with the link, all under one timeout. If that does not open an email UI, the user sees a message
 * built from the runtime's last upload failure hint, and the PDF path prints the HTML to a cache
 * file. If printing fails, the PDF path tries a plain mailto handoff before reporting an error.
 */
package com.welbelix.solsaza.delivery

import android.content.Context
import com.welbelix.solsaza.platform.AppLog
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.export.DocumentGeneratedLine
import com.solsaza.logic.export.HostedQuoteEmailBody
import com.solsaza.logic.export.QuoteDeliveryPolicy
import com.solsaza.logic.export.QuoteEmailHandoffOutcome
import com.solsaza.logic.export.QuoteExportNames
import com.solsaza.logic.export.QuotingDocumentUploadMapper
import com.solsaza.logic.export.openedEmailUi
import com.solsaza.logic.financial.FinancialDocumentNumbers
import com.solsaza.network.HostedDocumentViewUrl
import com.solsaza.network.Nivo78DocHostRuntime
import com.solsaza.network.nivo78HostedDocumentUploadUrl
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

/**
 * Stateless singleton whose only constant fields are the log tag and timing limits; every call
 * takes the Android context it needs as a parameter.
 */
object QuoteDocumentDelivery {

    private const val TAG = "QuoteDocumentDelivery"

    private const val HOSTED_UPLOAD_WAIT_MS = 45_000L
    /**
     * Upper bound for the whole hosted attempt (packaging, upload and compose together); hitting
     * it yields null and sends the flow to the PDF fallback.
     */
    private const val HOSTED_DELIVERY_TIMEOUT_MS = 120_000L
    /**
     * Pause between showing the fallback message and starting the PDF path.
     */
    private const val PDF_FALLBACK_DELAY_MS = 400L

    /**
     * Maps the shared Nivo78DocHostRuntime.lastHostedUploadFailureHint to user-facing text, so it
     * only describes the most recent hosted attempt and must be read after that attempt. Several
     * hints share one message, e.g. "session_denied" and "session_http_401" both give the sign-in
     * text.
     */
    internal fun hostedLinkFailureDetail(): String =
        when (Nivo78DocHostRuntime.lastHostedUploadFailureHint) {
            "document_auth_failed" ->
                "Secure link upload was rejected. Reinstall the latest beta APK and try again."
            "device_offline" ->
                "You are offline. Connect to Wi‑Fi or mobile data and try again."
            "host_timeout" ->
                "Secure link timed out."
            "session_network_error" ->
                "Network error while creating the secure web link."
            "document_network_error" ->
                "Network error while creating the secure web link."
            "session_denied",
            "session_http_401" ->
                "Secure link sign-in failed. Check your phone date/time and reinstall the latest beta APK."
            "upload_not_configured" ->
                "Secure web links are not configured on this app build. Reinstall the latest beta APK from docs-host.example."
            "session_not_configured",
            "session_failed" ->
                "Secure web links are not available on the server."
            "session_rate_limited",
            "session_http_429" ->
                "Too many secure link requests. Wait a minute and try again."
            "host_failed_attempt_1",
            "host_failed_attempt_2",
            "host_failed_attempt_3",
            "host_failed" ->
                "Could not upload the quote to docs-host.example."
            "document_http_401",
            "document_http_403" ->
                "Secure link upload was rejected. Reinstall the latest beta APK and try again."
            "html_too_large" ->
                "This quote is too large for a web link."
            "package_build_failed" ->
                "Could not prepare this quote for a web link."
            "logo_upload_failed",
            "logo_embed_failed" ->
                "Could not prepare your logo for the web quote."
            "compose_failed" ->
                "The view link was created but Gmail did not open."
            else -> {
                // The hint is trimmed only here, so a padded value such as " host_timeout " misses
                // the exact matches above and is shown inside the generic message.
                val hint = Nivo78DocHostRuntime.lastHostedUploadFailureHint.trim()
                when {
                    // Unlisted HTTP codes are echoed, e.g. "document_http_500" gives "Could not
                    // create a secure web link (document_http_500)."; any other non-blank hint
                    // produces the same pattern.
                    hint.startsWith("session_http_") || hint.startsWith("document_http_") ->
                        "Could not create a secure web link ($hint)."
                    hint.isNotBlank() ->
                        "Could not create a secure web link ($hint)."
                    else ->
                        "Could not create a secure view link (host unreachable or not configured). Opening email with a PDF instead."
                            .removeSuffix(" Opening email with a PDF instead.")
                }
            }
        }

    /**
     * Detail plus the PDF sentence, shown by deliverDocumentEmail just before it switches to the
     * PDF path.
     */
    internal fun hostedLinkFallbackUserMessage(): String =
        "${hostedLinkFailureDetail()} Opening email with a PDF instead."

    /**
     * A null outcome, which comes from a timeout or an early failure in the hosted path, counts as
     * not completed.
     */
    internal fun shouldCompleteWithHostedHandoff(outcome: QuoteEmailHandoffOutcome?): Boolean =
        outcome != null && outcome.openedEmailUi()

    /**
     * Email entry point that never forces a PDF, so the hosted link is always tried first; it
     * returns the full outcome rather than a boolean.
     */
    suspend fun deliverQuoteEmail(
        context: Context,
        quote: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        recipientEmail: String,
        displayDateLabel: String,
        chooserTitle: String,
        includeApprovalPackFooter: Boolean,
        emailSubjectOverride: String?,
        onError: QuoteDeliveryErrorSink = QuoteDeliveryUi.androidErrorSink(context),
    ): QuoteEmailHandoffOutcome {
        // A blank or whitespace-only override trims to empty and falls back to the default subject
        // for this kind and quote id.
        val subject = emailSubjectOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: QuoteDeliveryPolicy.defaultEmailSubject(kind, quote.quoteId)
        return deliverDocumentEmail(
            context = context,
            quote = quote,
            client = client,
            kind = kind,
            recipientEmail = recipientEmail,
            displayDateLabel = displayDateLabel,
            chooserTitle = chooserTitle,
            includeApprovalPackFooter = includeApprovalPackFooter,
            subject = subject,
            forcePdfForEmail = false,
            onError = onError,
        )
    }

    /**
     * Share entry point with defaults for a generic chooser; forcePdfAttachment skips the hosted
     * attempt entirely.
     */
    suspend fun shareDocument(
        context: Context,
        quote: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        recipientEmail: String = "",
        displayDateLabel: String = "",
        chooserTitle: String = "Share...",
        includeApprovalPackFooter: Boolean = false,
        emailSubjectOverride: String? = null,
        forcePdfAttachment: Boolean = false,
        onError: QuoteDeliveryErrorSink = QuoteDeliveryUi.androidErrorSink(context),
    ): Boolean {
        val subject = emailSubjectOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: QuoteDeliveryPolicy.defaultEmailSubject(kind, quote.quoteId)
        val outcome = deliverDocumentEmail(
            context = context,
            quote = quote,
            client = client,
            kind = kind,
            recipientEmail = recipientEmail,
            displayDateLabel = displayDateLabel,
            chooserTitle = chooserTitle,
            includeApprovalPackFooter = includeApprovalPackFooter,
            subject = subject,
            forcePdfForEmail = forcePdfAttachment,
            onError = onError,
        )
        // Collapses the outcome to whether any email UI was opened, so MailtoOnly, for example,
        // also returns true when openedEmailUi accepts it.
        return outcome.openedEmailUi()
    }

    // Tries the hosted view link first unless a PDF is forced; otherwise falls back to a PDF attachment.
    private suspend fun deliverDocumentEmail(
        context: Context,
        quote: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        recipientEmail: String,
        displayDateLabel: String,
        chooserTitle: String,
        includeApprovalPackFooter: Boolean,
        subject: String,
        forcePdfForEmail: Boolean,
        onError: QuoteDeliveryErrorSink,
    ): QuoteEmailHandoffOutcome = coroutineScope {
        // Rendering runs on the Default dispatcher, and the resulting string is reused by both the
        // hosted and PDF paths.
        val html = withContext(Dispatchers.Default) {
            QuoteDocumentAssets.renderHtml(context, quote, client, kind, displayDateLabel, includeApprovalPackFooter)
        }

        if (!forcePdfForEmail) {
            // withTimeoutOrNull cancels the hosted work after 120 000 ms; both that timeout and a
            // null returned by the hosted path give null here.
            val hostedOutcome = withTimeoutOrNull(HOSTED_DELIVERY_TIMEOUT_MS) {
                deliverAsHostedLinkFromHtml(
                    context = context,
                    quote = quote,
                    client = client,
                    kind = kind,
                    html = html,
                    recipientEmail = recipientEmail,
                    displayDateLabel = displayDateLabel,
                    includeApprovalPackFooter = includeApprovalPackFooter,
                    subject = subject,
                    chooserTitle = chooserTitle,
                )
            }
            // Only an outcome that actually opened an email UI ends delivery; any other non-null
            // outcome still falls through to the PDF path.
            if (hostedOutcome != null && shouldCompleteWithHostedHandoff(hostedOutcome)) {
                return@coroutineScope hostedOutcome
            }
            // Reached on any hosted failure, including a timeout, so the text reflects whatever
            // hint the runtime last recorded.
            onError.showError("Email", hostedLinkFallbackUserMessage())
            delay(PDF_FALLBACK_DELAY_MS)
        }

        // Runs when a PDF is forced or when the hosted attempt did not open an email UI.
        deliverPdfEmailFromHtml(
            context = context,
            html = html,
            quote = quote,
            kind = kind,
            recipientEmail = recipientEmail,
            chooserTitle = chooserTitle,
            subject = subject,
            onError = onError,
        )
    }

    /**
     * Returns null when the hosted package cannot be built or the upload yields no view URL;
     * otherwise returns the compose outcome, which can itself be null.
     */
    private suspend fun deliverAsHostedLinkFromHtml(
        context: Context,
        quote: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        html: String,
        recipientEmail: String,
        displayDateLabel: String,
        includeApprovalPackFooter: Boolean,
        subject: String,
        chooserTitle: String,
    ): QuoteEmailHandoffOutcome? {
        // Package building runs on Default; its html and logo, not the raw input html, go into the
        // upload payload.
        val hostedPackage = withContext(Dispatchers.Default) {
            buildHostedPackageFromHtml(context, quote, client, kind, displayDateLabel, includeApprovalPackFooter, html)
        } ?: return null

        val payload = QuotingDocumentUploadMapper.fromQuoteHtml(
            quote = quote,
            client = client,
            kind = kind,
            recipientEmail = recipientEmail,
            html = hostedPackage.html,
            logo = hostedPackage.logo,
        )

        // The upload runs on the IO dispatcher; a null URL aborts the hosted path without
        // composing.
        val viewUrl = withContext(Dispatchers.IO) {
            uploadViewUrl(context, payload)
        } ?: return null
        return composeHostedLinkEmail(context, kind, recipientEmail, subject, viewUrl, chooserTitle)
    }

    private suspend fun composeHostedLinkEmail(
        context: Context,
        kind: CustomerEmailKind,
        recipientEmail: String,
        subject: String,
        viewUrl: String,
        chooserTitle: String,
    ): QuoteEmailHandoffOutcome? {
        // The customer-facing URL is derived from the returned view URL together with the
        // configured upload endpoint, and the email body embeds that derived URL.
        val customerUrl = HostedDocumentViewUrl.forCustomerEmail(
            viewUrl = viewUrl,
            uploadEndpoint = nivo78HostedDocumentUploadUrl(),
        )
        val body = HostedQuoteEmailBody.build(kind, customerUrl)
        // Prefer the dedicated compose activity; fall back to the given context.
        val mainHost = QuoteDeliveryActivityHost.composeActivity(context) ?: context
        return withContext(Dispatchers.Main.immediate) {
            // Delegates to the eight-argument overload on the main dispatcher, passing both the
            // chosen host and the original context.
            composeHostedLinkEmail(mainHost, recipientEmail, subject, body, chooserTitle, customerUrl, context, kind)
        }
    }

    /**
     * Body text for PDF emails; for example a document word of "invoice" gives "Please find the
     * invoice PDF attached."
     */
    internal fun pdfEmailAttachedBody(kind: CustomerEmailKind): String {
        val word = FinancialDocumentNumbers.deliveryDocWord(kind)
        return "Please find the $word PDF attached."
    }

    /** Deletes leftover HTML exports that sit next to the PDF. */
    private fun removeStaleHtmlExportForPdf(pdf: File) {
        // For Q-12.pdf this targets Q-12.html and Q-12.src.html in the same folder; only entries
        // that are regular files are deleted, and delete results are ignored.
        val baseName = pdf.nameWithoutExtension
        // A PDF path with no parent directory leaves nothing to clean up.
        val dir = pdf.parentFile ?: return
        File(dir, "$baseName.html").takeIf { it.isFile }?.delete()
        File(dir, "$baseName.src.html").takeIf { it.isFile }?.delete()
    }

    private suspend fun deliverPdfEmailFromHtml(
        context: Context,
        html: String,
        quote: Quote,
        kind: CustomerEmailKind,
        recipientEmail: String,
        chooserTitle: String,
        subject: String,
        onError: QuoteDeliveryErrorSink,
    ): QuoteEmailHandoffOutcome {
        // The file name comes from the kind and quote, so repeated exports of the same document
        // reuse one path under cacheDir/exports.
        val pdf = File(context.cacheDir, "exports/${QuoteExportNames.pdfFileName(kind, quote)}")
        // The mkdirs result is ignored; a failed write shows up later as a failed or empty PDF.
        pdf.parentFile?.mkdirs()
        // Let other work run before printing.
        yield()
        // The footer is taken from the current ProfileManager.profile at export time.
        val footerLine = DocumentGeneratedLine.format(ProfileManager.profile)
        // Printing needs a live host activity.
        val printHost = PdfPrintAdapter.quoteDeliveryHostActivity(context)
        if (printHost == null) {
            AppLog.w(TAG, "PDF export skipped: no live activity")
        }
        // Without a print host the export is treated as failed, which also rules out the mailto
        // fallback further down.
        val printOk = if (printHost == null) {
            false
        } else {
            withContext(Dispatchers.Main.immediate) {
                // Printing runs on the main dispatcher against the host activity, and its result
                // is logged.
                pdfOkBlock(printHost, quote, html, pdf, footerLine).also { ok ->
                    AppLog.i(TAG, "PDF export done ok=$ok")
                }
            }
        }
        // Yield again before composing the email.
        yield()
        // The email path needs a successful print and also a non-empty file on disk; otherwise it
        // moves on to the fallback below.
        if (printOk && pdf.isFile && pdf.length() > 0L) {
            removeStaleHtmlExportForPdf(pdf)
            // Prefer the dedicated compose activity, else the print host.
            val composeActivity = QuoteDeliveryActivityHost.composeActivity(context) ?: printHost
            val mailto = withContext(Dispatchers.Main.immediate) {
                pdfEmailOutcomeBlock(
                    composeActivity = composeActivity,
                    context = context,
                    pdfFile = pdf,
                    recipientEmail = recipientEmail,
                    subject = subject,
                    kind = kind,
                    chooserTitle = chooserTitle,
                )
            }
            // PdfAttached and LinkDelivered need no message; MailtoOnly warns with billing or
            // quote wording depending on the kind; Failed shows a generic error.
            when (mailto) {
                QuoteEmailHandoffOutcome.PdfAttached -> {}
                QuoteEmailHandoffOutcome.LinkDelivered -> {}
                QuoteEmailHandoffOutcome.MailtoOnly -> {
                    val missingPdfMsg = if (FinancialDocumentNumbers.isBillingDocument(kind)) {
                        "Email opened without the invoice PDF attached. Wait for the document to finish preparing, then try Resend invoice again."
                    } else {
                        "Email opened without the quote PDF attached. Wait for the document to finish preparing, then try Resend quote again."
                    }
                    onError.showError("Email", missingPdfMsg)
                }
                QuoteEmailHandoffOutcome.Failed -> {
                    onError.showError("Email Error", "Could not open email. Try again.")
                }
            }
            // The compose outcome is returned as is, including Failed, without trying the mailto
            // fallback.
            return mailto
        }
        // Reached when printing failed or produced a missing or empty file.
        AppLog.w(TAG, "PDF export failed before email compose")
        if (printHost != null) {
            val mailtoFallback = withContext(Dispatchers.Main.immediate) {
                // Opens a plain email without an attachment, and only when a print host exists.
                mailtoOutcomeBlock(printHost, recipientEmail, subject, chooserTitle, kind)
            }
            // A mailto handoff is returned only if it opened an email UI; otherwise control falls
            // through to the PDF error.
            if (mailtoFallback.openedEmailUi()) {
                return mailtoFallback
            }
        }
        onError.showError(
            "PDF Error",
            "Could not create the quote PDF. Try again in a moment.",
        )
        // Final outcome after both the PDF and mailto attempts failed, with the error already
        // shown to the user.
        return QuoteEmailHandoffOutcome.Failed
    }
}
