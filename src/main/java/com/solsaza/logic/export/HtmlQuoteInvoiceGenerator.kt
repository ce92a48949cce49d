/*
 * Renders a customer quote, invoice or receipt as one self-contained HTML string with inline
 * styles. buildHtmlExportOptionsFromProfile turns the business profile into options, and generate
 * then layers a tax-inclusive footnote on top from the quote's own config. generate writes the
 * head and print styles, the logo or its anchor, the business header, the bill-to and detail
 * columns, the item table, totals, notes and footers, in that fixed order, into a single
 * StringBuilder. Profile, client and quote text passes through esc before reaching the markup;
 * only the logo block, the anchor and theme constants are appended as given.
 */
package com.solsaza.logic.export

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.DiscountType
import com.solsaza.logic.billing.PartialPaymentLogic
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.withClientProfileSnapshot
import com.solsaza.logic.buildDocumentPaymentSummaryLines
import com.solsaza.logic.financial.FinancialDocumentNumbers
import com.solsaza.logic.model.Money

/**
 * Builds [HtmlExportOptions] from the profile; payment summary lines are only included
 * for billing documents.
 */
fun buildHtmlExportOptionsFromProfile(
    profile: BusinessProfile,
    kind: CustomerEmailKind,
): HtmlExportOptions {
    // The footnote is always null here; generate fills it afterwards with copy, based on the
    // quote's tax setting.
    return HtmlExportOptions(
        cashRoundToNearestNickel = profile.cashRoundToNearestNickel,
        documentFinePrint = profile.documentFinePrint.trim(),
        documentShowSalesTaxLine = profile.documentShowSalesTaxLine,
        documentShowQuoteValidity = profile.documentShowQuoteValidity,
        paymentSummaryLines = if (FinancialDocumentNumbers.isBillingDocument(kind)) {
            // Payment summary lines are built only when FinancialDocumentNumbers classes the kind
            // as billing; any other kind gets an empty list, so its notes carry no payment lines.
            buildDocumentPaymentSummaryLines(profile)
        } else {
            emptyList()
        },
        pricesIncludeSalesTaxFootnote = null,
        quoteValidityDays = profile.quoteValidityDays,
    )
}

/**
 * Customer-facing HTML of a quote, invoice or receipt: the same sections and wording as
 * [PlainTextQuoteInvoiceGenerator], laid out with [DocumentQuoteTheme]. The logo is embedded when
 * [logoImageSrc] is given and shown; otherwise, with emitLogoAnchor, [DocumentQuoteTheme.LOGO_ANCHOR_HTML]
 * marks where [DocumentLogoHtml.injectLogo] or the WebView packager puts it later.
 */
object HtmlQuoteInvoiceGenerator {

    /**
     * The profile is read once into a local, and every section, including the options and the
     * generated line, uses that same snapshot.
     */
    fun generate(
        quote: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        displayDateLabel: String,
        includeApprovalPackFooter: Boolean,
        logoImageSrc: String?,
        showLogoInDocument: Boolean,
        emitLogoAnchor: Boolean,
    ): String {
        val profile = ProfileManager.profile
        // With a client, the quote is first rebuilt through withClientProfileSnapshot; without
        // one, the stored quote is used unchanged, and billToLines then shows every non-blank
        // contact field.
        val q = client?.let { quote.withClientProfileSnapshot(it) } ?: quote
        // pricesIncludeSalesTax only switches this footnote on; the amounts themselves come from
        // the quote's precomputed totals.
        val options =
            buildHtmlExportOptionsFromProfile(profile, kind).copy(
                pricesIncludeSalesTaxFootnote =
                    if (q.config.pricesIncludeSalesTax) {
                        "Tax-inclusive: taxable line totals include tax; the sales tax line is the estimated tax portion of those amounts."
                    } else {
                        null
                    },
            )
        val nickel = options.cashRoundToNearestNickel
        // Item prices, totals, the headline amount and the payment detail formatter all share this
        // one closure, so nickel rounding is applied consistently to them.
        val money = { m: Money -> PlainTextQuoteInvoiceGenerator.formatCurrency(m, nickel) }
        val title = FinancialDocumentNumbers.documentTitle(kind)
        val docNum = FinancialDocumentNumbers.displayNumber(q, kind)
        // Receipts use the quote's receipt date and fall back to displayDateLabel when it is null;
        // every other kind uses displayDateLabel.
        val docDate = when (kind) {
            CustomerEmailKind.RECEIPT -> FinancialDocumentNumbers.receiptDateIso(q) ?: displayDateLabel
            else -> displayDateLabel
        }
        // The capacity is only a starting size; larger documents still grow the builder.
        val sb = StringBuilder(24_000)
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>")
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>")
        sb.append("<title>").append(esc("$title $docNum")).append("</title>")
        // Both theme style blocks must be written before the head is closed on the next append.
        DocumentQuoteTheme.appendDocumentColorPreservationStyles(sb)
        DocumentQuoteTheme.appendPrintPageStyles(sb)
        sb.append("</head><body style=\"margin:0 auto;padding:16px;max-width:")
            .append(DocumentQuoteTheme.DOCUMENT_BODY_MAX_WIDTH_PX)
            .append("px;font-family:Helvetica,Arial,sans-serif;font-size:14px;color:#222222;background-color:#ffffff;\">")

        // Logo and business block.
        sb.append("<div style=\"padding-top:").append(DocumentQuoteTheme.DOCUMENT_HEADER_TOP_SPACING_HTML_PX).append("px;\">")
        // A logo block is attempted only when showLogoInDocument is true and logoImageSrc is
        // non-null; if buildLogoImgBlock returns null, control falls through to the anchor check.
        val logoBlock = if (showLogoInDocument) logoImageSrc?.let { DocumentLogoHtml.buildLogoImgBlock(it) } else null
        when {
            logoBlock != null -> sb.append(logoBlock)
            // With no logo block and emitLogoAnchor false, nothing is written here and the header
            // opens with the business lines.
            emitLogoAnchor -> sb.append(DocumentQuoteTheme.LOGO_ANCHOR_HTML)
        }
        appendLines(sb, businessHeaderLines(profile), "line-height:1.4;")
        sb.append("</div>")

        sb.append("<div style=\"font-size:38px;font-weight:700;color:").append(DocumentQuoteTheme.TABLE_HEADER_BLUE_HEX)
            .append(";margin-top:").append(DocumentQuoteTheme.DOCUMENT_TITLE_TOP_SPACING_HTML_PX).append("px;\">")
            .append(esc(title)).append("</div>")

        // Bill to (left) and document details (right).
        sb.append("<table style=\"width:100%;border-collapse:collapse;margin-top:")
            .append(DocumentQuoteTheme.BILL_TO_SECTION_TOP_PADDING_HTML_PX).append("px;\"><tr>")
        // The bill-to cell takes 55% of the width; the details cell takes the rest and is
        // right-aligned.
        sb.append("<td style=\"vertical-align:top;width:55%;padding:0;\">")
        sb.append("<div style=\"font-weight:700;\">Bill to</div>")
        appendLines(sb, billToLines(q, client), "line-height:1.4;")
        sb.append("</td><td style=\"vertical-align:top;padding:")
            .append(DocumentQuoteTheme.DOC_DETAILS_TOP_OFFSET_HTML_PX).append("px 0 0 0;text-align:right;\">")
        // Order is number, then date, then a Payment Due line for invoices only, then any payment
        // detail lines from PartialPaymentLogic.
        val details = buildList {
            add(FinancialDocumentNumbers.numberLabel(kind) + " " + docNum)
            add(FinancialDocumentNumbers.dateLabel(kind) + " " + docDate)
            if (kind == CustomerEmailKind.INVOICE) add("Payment Due: $displayDateLabel")
            // Identity formatter apart from trimming: ISO dates inside the payment details are
            // shown as stored.
            val fmtD = { iso: String -> iso.trim() }
            when (kind) {
                // Receipts always append their detail lines, built against docDate, which is the
                // same date shown above.
                CustomerEmailKind.RECEIPT ->
                    PartialPaymentLogic.receiptPresentationForDocument(q, docDate, money, fmtD)
                        .docDetailLines.forEach { add(it.label + " " + it.value) }
                // Invoices add payment detail lines only when isPaid is true; an unpaid invoice
                // shows just its number, its date and its due line.
                CustomerEmailKind.INVOICE ->
                    if (q.isPaid) {
                        PartialPaymentLogic.invoicePresentationForDocument(q, displayDateLabel, money, fmtD)
                            .docDetailLines.forEach { add(it.label + " " + it.value) }
                    }
                else -> {}
            }
        }
        appendLines(sb, details, "line-height:1.4;")
        // Receipts headline amountReceived and other kinds headline grandTotal, e.g. a grand total
        // of 250 with 100 received shows "Amount Paid (USD)" with 100 on a receipt but "Amount Due
        // (USD)" with 250 on an invoice.
        val totalLabel = if (kind == CustomerEmailKind.RECEIPT) "Amount Paid (USD)" else "Amount Due (USD)"
        val totalValue = if (kind == CustomerEmailKind.RECEIPT) money(q.amountReceived) else money(q.grandTotal)
        sb.append("<div style=\"margin-top:8px;font-size:18px;font-weight:700;\">")
            .append(esc("$totalLabel: $totalValue")).append("</div>")
        sb.append("</td></tr></table>")

        // Line items.
        val th = "padding:6px 8px;color:#ffffff;background-color:${DocumentQuoteTheme.TABLE_HEADER_BLUE_HEX};"
        // These styles are spliced into double-quoted style attributes unescaped, so they must not
        // contain a double quote.
        val td = "padding:6px 8px;border-bottom:1px solid #dddddd;vertical-align:top;"
        sb.append("<table style=\"width:100%;border-collapse:collapse;margin-top:20px;\"><tr>")
        sb.append("<th style=\"$th text-align:left;\">Items</th>")
        sb.append("<th style=\"$th text-align:right;\">Qty</th>")
        sb.append("<th style=\"$th text-align:right;\">Price</th>")
        sb.append("<th style=\"$th text-align:right;\">Amount</th></tr>")
        for (item in q.items) {
            // Description lines are trimmed and blank ones dropped, each line is escaped, and the
            // lines are joined with <br/>; an all-blank description shows an em dash.
            val lines = item.description.lines().map { it.trim() }.filter { it.isNotEmpty() }
            sb.append("<tr><td style=\"$td\">")
                .append(if (lines.isEmpty()) "—" else lines.joinToString("<br/>") { esc(it) })
                .append("</td><td style=\"$td text-align:right;\">")
                .append(esc(PlainTextQuoteInvoiceGenerator.formatQuantityForColumn(item.quantity)))
                .append("</td><td style=\"$td text-align:right;\">").append(esc(money(item.unitPrice)))
                .append("</td><td style=\"$td text-align:right;\">").append(esc(money(item.subtotal)))
                .append("</td></tr>")
        }
        sb.append("</table>")

        // Totals.
        sb.append("<table style=\"margin:12px 0 0 auto;border-collapse:collapse;\">")
        // rawSubtotal is the pre-discount figure; the discount follows as its own row.
        appendTotalRow(sb, "Subtotal:", money(q.rawSubtotal), bold = false)
        // Any type other than NONE adds a discount row, with a minus sign placed before the
        // formatted discountAmount.
        if (q.discountType != DiscountType.NONE) {
            val label = "Discount (" + PlainTextQuoteInvoiceGenerator.discountTypeLabel(q.discountType) + "):"
            appendTotalRow(sb, label, "-" + money(q.discountAmount), bold = false)
        }
        if (options.documentShowSalesTaxLine) {
            // The rate is a fraction: 0.1 becomes 10.0, has no fractional part, and prints "10";
            // 0.0825 becomes about 8.25 and prints "8.25", always with a period because the US
            // locale is used.
            val pct = (q.config.salesTaxRate * 100.0).let { r ->
                if (r % 1.0 == 0.0) r.toInt().toString() else "%.2f".format(java.util.Locale.US, r)
            }
            // For example, this produces the label "Sales 10%:".
            appendTotalRow(sb, "Sales $pct%:", money(q.totalSalesTax), bold = false)
        }
        // Total is the only bold row in the totals table.
        appendTotalRow(sb, "Total:", money(q.grandTotal), bold = true)
        sb.append("</table>")

        // Notes / terms.
        sb.append("<div style=\"margin-top:24px;\"><div style=\"font-weight:700;\">Notes / Terms</div>")
        // Order is quote validity (quotes only, when enabled), then license, then payment summary
        // lines, with payment terms always last.
        val notes = buildList {
            if (kind == CustomerEmailKind.QUOTE && options.documentShowQuoteValidity) {
                add(
                    DocumentQuoteValidity.validitySummaryLine(
                        q.date,
                        q.dateTimestamp,
                        options.quoteValidityDays,
                        profile.dateDisplayStyle,
                    ),
                )
            }
            // This "NO. " line depends only on a non-blank license number, independent of the
            // showLicenseOnDocuments flag that governs the header's "NO# " line.
            if (profile.licenseNumber.isNotBlank()) add("NO. " + profile.licenseNumber.trim())
            options.paymentSummaryLines.forEach { add(it.trim()) }
            // The payment terms line is added unconditionally, whatever the document kind.
            add(PlainTextQuoteInvoiceGenerator.humanizePaymentTermsForPlain(q.paymentTerms))
        }
        appendLines(sb, notes, "margin-top:6px;")
        // Footer wording is fixed and added for any kind when the flag is set.
        if (includeApprovalPackFooter) {
            sb.append("<div style=\"margin-top:16px;font-weight:700;\">Approval Request</div>")
            sb.append("<div>Please review the scope and totals above. To accept this estimate, reply to this message.</div>")
        }
        sb.append("</div>")

        // The generated line is always written, ahead of the optional footnote and fine print.
        sb.append("<div style=\"margin-top:20px;font-size:12px;color:#666666;\">")
            .append(esc(DocumentGeneratedLine.format(profile))).append("</div>")
        // Written only when the footnote is non-null and non-blank; in generate it is set only for
        // tax-inclusive quotes.
        options.pricesIncludeSalesTaxFootnote?.takeIf { it.isNotBlank() }?.let { foot ->
            sb.append("<div style=\"margin-top:8px;font-size:12px;color:#666666;\">").append(esc(foot.trim())).append("</div>")
        }
        // Fine print is escaped rather than converted to <br/>, so pre-wrap is what preserves its
        // line breaks; the class lets the theme styles target the block.
        if (options.documentFinePrint.isNotBlank()) {
            sb.append("<div class=\"").append(DocumentQuoteTheme.FINE_PRINT_CLASS)
                .append("\" style=\"margin-top:16px;padding-top:8px;border-top:1px solid #dddddd;font-size:11px;white-space:pre-wrap;\">")
                .append(esc(options.documentFinePrint.trim())).append("</div>")
        }
        // Nothing may be appended after this point; the returned string is a complete document.
        sb.append("</body></html>")
        return sb.toString()
    }

    /** Same lines and rules as the plain-text business header. */
    private fun businessHeaderLines(profile: BusinessProfile): List<String> = buildList {
        // The business name with its license suffix takes precedence; a standalone "NO# " license
        // line appears only when the name is hidden, the license is enabled and the number is
        // non-blank.
        if (profile.showBusinessNameOnDocuments) {
            add(profile.documentBusinessNameOrFallback() + profile.documentLicenseSuffix())
        } else if (profile.showLicenseOnDocuments && profile.licenseNumber.isNotBlank()) {
            add("NO# " + profile.licenseNumber.trim())
        }
        // Street lines, the optional city-state-zip line and the country line are all gated by the
        // single showAddressOnDocuments flag.
        if (profile.showAddressOnDocuments) {
            addAll(profile.documentAddressStreetLines())
            profile.documentAddressCityStateZipLine()?.let { add(it) }
            // The country line is a fixed string, added only when the profile asks for it.
            if (profile.documentShowsCountryLine()) add("United States")
        }
        // The phone is formatted before the emptiness check, so a number that formats to blank is
        // skipped.
        val phone = PhoneNumberFormat.formatNanp(profile.phone).trim()
        if (profile.showPhoneOnDocuments && phone.isNotEmpty()) add(phone)
        if (profile.showEmailOnDocuments && profile.email.isNotBlank()) add(profile.email.trim())
        // The website is trimmed and lowercased, while the email is only trimmed.
        if (profile.showWebsiteOnDocuments && profile.website.isNotBlank()) add(profile.website.trim().lowercase())
    }

    /** Same visibility rules as the plain-text bill-to block. */
    private fun billToLines(q: Quote, client: BusinessClient?): List<String> = buildList {
        // The client name always comes first and is added even when blank.
        add(q.clientName)
        // A null client shows every non-blank field, while a client's show flags can hide any of
        // them; the address is split into trimmed, non-empty lines.
        if ((client == null || client.showAddressOnQuotes) && q.address.isNotBlank()) {
            addAll(q.address.lines().map { it.trim() }.filter { it.isNotEmpty() })
        }
        val phone = PhoneNumberFormat.formatNanp(q.clientPhone).trim()
        // Both checks are needed: the raw phone must be non-blank and the formatted result
        // non-empty.
        if ((client == null || client.showPhoneOnQuotes) && q.clientPhone.isNotBlank() && phone.isNotEmpty()) add(phone)
        if ((client == null || client.showEmailOnQuotes) && q.clientEmail.isNotBlank()) add(q.clientEmail.trim())
    }

    /**
     * Each line becomes its own div with its text escaped; style is inserted raw and must not
     * contain a double quote.
     */
    private fun appendLines(sb: StringBuilder, lines: List<String>, style: String) {
        for (line in lines) sb.append("<div style=\"").append(style).append("\">").append(esc(line)).append("</div>")
    }

    /**
     * The label and value cells share the weight, so a bold row bolds both.
     */
    private fun appendTotalRow(sb: StringBuilder, label: String, value: String, bold: Boolean) {
        val weight = if (bold) "font-weight:700;" else ""
        sb.append("<tr><td style=\"padding:3px 16px 3px 0;").append(weight).append("\">").append(esc(label))
            .append("</td><td style=\"padding:3px 0;text-align:right;").append(weight).append("\">").append(esc(value))
            .append("</td></tr>")
    }

    /**
     * The ampersand must be replaced first; otherwise the ampersands in the entities added
     * afterwards would be escaped again, e.g. "<" would end up as "&amp;lt;". Quotes are escaped
     * too, so output is usable inside attributes.
     */
    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}
