/*
 * Builds and sends customer billing documents (quotes, invoices and receipts) as SMS text, email
 * hand-offs, share-chooser hand-offs or printed PDFs. Most entry points first copy the client's
 * profile onto the quote with withClientProfileSnapshot, so the recipient details in the output
 * match the given client; the invoice and receipt emailers skip this step when no client is
 * passed. The email and share paths then pass the snapshotted quote to QuoteDocumentDelivery. The
 * print path renders HTML, writes it to a PDF in the cache and hands that file to
 * PdfFilePrintHandoff. The only shared state read is ProfileManager.profile, used for the brand
 * name and the generated-line footer.
 */
package com.welbelix.solsaza

import android.content.Context
import com.welbelix.solsaza.delivery.PdfFilePrintHandoff
import com.welbelix.solsaza.delivery.PdfPrintAdapter
import com.welbelix.solsaza.delivery.QuoteDocumentAssets
import com.welbelix.solsaza.delivery.QuoteDocumentDelivery
import com.welbelix.solsaza.platform.isAliveForExternalLaunch
import com.welbelix.solsaza.ui.MoneyFormat
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.SmartQuoteDeliveryTemplateInput
import com.solsaza.logic.SmartQuoteLineItem
import com.solsaza.logic.buildPlainTextBillingEmailBackupBody
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.withClientProfileSnapshot
import com.solsaza.logic.export.DocumentGeneratedLine
import com.solsaza.logic.export.QuoteDeliveryPolicy
import com.solsaza.logic.export.QuoteEmailHandoffOutcome
import com.solsaza.logic.export.QuoteExportNames
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Maps a quote to the neutral template input used by the plain-text SMS builder, formatting every
 * money field as USD text.
 */
private fun smartQuoteTemplateInput(
    quote: Quote,
    client: BusinessClient,
    totalFormatted: String
): SmartQuoteDeliveryTemplateInput {
    // All client fields below come from this snapshot, not from the raw quote, so name, phone and
    // email reflect the passed client.
    val q = quote.withClientProfileSnapshot(client)
    val p = ProfileManager.profile
    // Brand precedence: the business name is used only if it is shown on documents and not blank,
    // then the owner name, then the literal fallback; for example, a hidden business name with
    // owner "Ana" gives "Ana".
    val brand = when {
        p.showBusinessNameOnDocuments && p.businessName.isNotBlank() -> p.businessName
        p.ownerName.isNotBlank() -> p.ownerName
        else -> "N78-Ops"
    }
    // A blank client name falls back to the quote id for the job name, and a blank date shows a
    // dash, so the template never gets an empty heading.
    return SmartQuoteDeliveryTemplateInput(
        businessName = brand,
        jobName = q.clientName.ifBlank { q.quoteId },
        date = q.date.ifBlank { "—" },
        totalFormatted = totalFormatted,
        quoteId = q.quoteId,
        serviceLocation = q.address,
        phoneFormatted = PhoneNumberFormat.formatNanp(q.clientPhone).trim(),
        email = q.clientEmail.trim(),
        items = q.items.map { item ->
            SmartQuoteLineItem(
                description = item.description,
                quantity = item.quantity,
                unitPriceFormatted = MoneyFormat.formatUsd(item.unitPrice),
                subtotalFormatted = MoneyFormat.formatUsd(item.subtotal)
            )
        }
    )
}

/**
 * Formats the grand total the same way as the line item prices.
 */
private fun formatUsdTotal(amount: com.solsaza.logic.model.Money): String = MoneyFormat.formatUsd(amount)

/** Shared plain-text SMS body for quote + invoice. */
fun smartBillingSmsBody(quote: Quote, client: BusinessClient, kind: CustomerEmailKind): String =
    buildPlainTextBillingEmailBackupBody(
        kind = kind,
        input = smartQuoteTemplateInput(quote, client, formatUsdTotal(quote.grandTotal))
    )

/**
 * Quote-flavoured wrapper that fixes the kind to QUOTE.
 */
fun smartQuoteSmsBody(quote: Quote, client: BusinessClient): String =
    smartBillingSmsBody(quote, client, CustomerEmailKind.QUOTE)

/**
 * Invoice-flavoured wrapper that fixes the kind to INVOICE.
 */
fun smartInvoiceSmsBody(quote: Quote, client: BusinessClient): String =
    smartBillingSmsBody(quote, client, CustomerEmailKind.INVOICE)

/**
 * Strips only spaces, hyphens and parentheses, so " (555) 123-4567 " becomes "5551234567", while
 * "+1 555" keeps its plus as "+1555"; other symbols pass through untouched.
 */
fun normalizeSmartQuoteSmsDigits(phoneNumber: String): String? {
    val clean = phoneNumber.trim()
        .replace(" ", "")
        .replace("-", "")
        .replace("(", "")
        .replace(")", "")
    // Returns null for empty input, or input made only of removed characters such as "( - )".
    if (clean.isBlank()) return null
    // Input with no digit at all, such as "abc", is rejected, so callers get null instead of an
    // unusable number.
    if (!clean.any { ch -> ch.isDigit() }) return null
    return clean
}

fun trySendSmartQuoteSms(
    context: Context,
    phoneNumber: String,
    quote: Quote,
    client: BusinessClient
): Boolean {
    // Body comes from the logic module's builder, not this file's smartQuoteSmsBody.
    val body = com.solsaza.logic.smartQuoteSmsBody(quote, client)
    // The result does not depend on the send: true is returned once sendSms returns without
    // throwing.
    CommHubService(context).sendSms(phoneNumber, body)
    return true
}

/** Emails the quote document; a blank or missing subject falls back to "Quote <id>". */
suspend fun deliverBillingQuoteByEmail(
    context: android.content.Context,
    quote: Quote,
    client: BusinessClient,
    recipientEmail: String,
    emailSubject: String?,
    displayDateLabel: String
): QuoteEmailHandoffOutcome {
    // Snapshot first, so the fallback subject and the document both use the snapshotted quote id.
    val withSnap = quote.withClientProfileSnapshot(client)
    // Whitespace-only subjects count as missing, so "  " becomes "Quote Q-12" for quote id "Q-12".
    val subj = emailSubject?.trim()?.takeIf { it.isNotEmpty() } ?: "Quote ${withSnap.quoteId}"
    return QuoteDocumentDelivery.deliverQuoteEmail(
        context = context,
        quote = withSnap,
        client = client,
        kind = CustomerEmailKind.QUOTE,
        recipientEmail = recipientEmail.trim(),
        displayDateLabel = displayDateLabel,
        chooserTitle = "Send quote...",
        includeApprovalPackFooter = false,
        emailSubjectOverride = subj
    )
}

/**
 * Emails the **invoice** document via [QuoteDocumentDelivery].
 */
suspend fun deliverInvoiceByEmail(
    context: android.content.Context,
    quote: Quote,
    client: BusinessClient?,
    recipientEmail: String,
    displayDateLabel: String
): QuoteEmailHandoffOutcome {
    // With a null client the quote is sent as stored, with no profile snapshot applied.
    val withSnap = client?.let { quote.withClientProfileSnapshot(it) } ?: quote
    return QuoteDocumentDelivery.deliverQuoteEmail(
        context = context,
        quote = withSnap,
        client = client,
        kind = CustomerEmailKind.INVOICE,
        recipientEmail = recipientEmail.trim(),
        displayDateLabel = displayDateLabel,
        chooserTitle = "Send invoice…",
        includeApprovalPackFooter = false,
        emailSubjectOverride = QuoteDeliveryPolicy.defaultEmailSubject(CustomerEmailKind.INVOICE, withSnap)
    )
}

/**
 * Emails the **receipt** document via [QuoteDocumentDelivery].
 */
suspend fun deliverReceiptByEmail(
    context: android.content.Context,
    quote: Quote,
    client: BusinessClient?,
    recipientEmail: String,
    displayDateLabel: String
): QuoteEmailHandoffOutcome {
    // Same null-client rule as the invoice path: no snapshot is applied without a client.
    val withSnap = client?.let { quote.withClientProfileSnapshot(it) } ?: quote
    return QuoteDocumentDelivery.deliverQuoteEmail(
        context = context,
        quote = withSnap,
        client = client,
        kind = CustomerEmailKind.RECEIPT,
        recipientEmail = recipientEmail.trim(),
        displayDateLabel = displayDateLabel,
        chooserTitle = "Send receipt…",
        includeApprovalPackFooter = false,
        emailSubjectOverride = QuoteDeliveryPolicy.defaultEmailSubject(CustomerEmailKind.RECEIPT, withSnap)
    )
}

/**
 * Shares the approval pack for the given [quote] and [client] (chooser without pre-filled recipient).
 */
suspend fun deliverApprovalPackShare(
    context: android.content.Context,
    quote: Quote,
    client: BusinessClient,
    displayDateLabel: String
): Boolean {
    // Unlike the email paths, this shares with an empty recipient and turns on the approval pack
    // footer.
    val withSnap = quote.withClientProfileSnapshot(client)
    // The subject embeds the snapshotted quote id; it is fixed and cannot be overridden by the
    // caller.
    val subject = "Quote — please review & approve ${withSnap.quoteId}"
    return QuoteDocumentDelivery.shareDocument(
        context = context,
        quote = withSnap,
        client = client,
        kind = CustomerEmailKind.QUOTE,
        recipientEmail = "",
        displayDateLabel = displayDateLabel,
        chooserTitle = "Share approval pack…",
        includeApprovalPackFooter = true,
        emailSubjectOverride = subject
    )
}

/**
 * Renders HTML, writes it to a cached PDF, then hands the file to [PdfFilePrintHandoff] for printing.
 */
suspend fun printQuoteOrInvoiceDocument(
    context: android.content.Context,
    quote: Quote,
    client: BusinessClient,
    displayDateLabel: String,
    kind: CustomerEmailKind
): Boolean {
    // Fails early with false when no host activity can be found or it cannot launch external UI,
    // before any rendering work starts.
    val host = PdfPrintAdapter.quoteDeliveryHostActivity(context) ?: return false
    if (!host.isAliveForExternalLaunch()) return false
    val withSnap = quote.withClientProfileSnapshot(client)
    // HTML rendering runs on the Default dispatcher, keeping the caller's thread free during
    // template work.
    val html = withContext(Dispatchers.Default) {
        QuoteDocumentAssets.renderHtml(
            context = context,
            quote = withSnap,
            client = client,
            kind = kind,
            displayDateLabel = displayDateLabel,
            includeApprovalPackFooter = false
        )
    }
    // The PDF goes under cacheDir/exports, named by kind and quote, so a later export of the same
    // document overwrites the earlier file.
    val pdfFile = File(context.cacheDir, "exports/${QuoteExportNames.pdfFileName(kind, withSnap)}")
    pdfFile.parentFile?.mkdirs()
    // The print job name is the same file name without its .pdf suffix.
    val jobName = QuoteExportNames.pdfFileName(kind, withSnap).removeSuffix(".pdf")
    val generatedLine = DocumentGeneratedLine.format(ProfileManager.profile)
    // PDF writing is switched to the main dispatcher; immediate avoids a re-dispatch if the caller
    // is already on main.
    val pdfOk = withContext(Dispatchers.Main.immediate) {
        PdfPrintAdapter.writeHtmlToPdf(context, withSnap, html, pdfFile, generatedLine)
    }
    // A reported success is still checked against the file on disk: a missing or zero-length PDF
    // aborts printing with false.
    if (!pdfOk || !pdfFile.isFile || pdfFile.length() <= 0) return false
    return withContext(Dispatchers.Main.immediate) {
        PdfFilePrintHandoff.printPdfFile(
            context = context,
            pdfFile = pdfFile,
            jobName = jobName,
            shareChooserTitle = "Print with HP or another app…"
        )
    }
}

/**
 * Generic share with no pre-filled recipient and no subject override; the kind defaults to QUOTE
 * and the approval footer is off.
 */
suspend fun shareQuoteOrInvoiceDocument(
    context: android.content.Context,
    quote: Quote,
    client: BusinessClient,
    displayDateLabel: String,
    kind: CustomerEmailKind = CustomerEmailKind.QUOTE,
    chooserTitle: String = "Share document..."
): Boolean = QuoteDocumentDelivery.shareDocument(
    context = context,
    quote = quote.withClientProfileSnapshot(client),
    client = client,
    kind = kind,
    recipientEmail = "",
    displayDateLabel = displayDateLabel,
    chooserTitle = chooserTitle,
    includeApprovalPackFooter = false,
    emailSubjectOverride = null
)
