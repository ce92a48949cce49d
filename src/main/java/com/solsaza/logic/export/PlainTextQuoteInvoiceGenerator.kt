/*
 * Renders a quote, invoice or receipt as a fixed-width plain-text document. generate first applies
 * the client snapshot, then builds export options from the current profile. It appends sections to
 * one StringBuilder in a fixed order: centered title between double rules, business header,
 * bill-to and document details, item table, totals, notes and terms, a generated-on line, an
 * optional tax-inclusive footnote and optional fine print. The item header and every item row
 * share the W_* column widths, so they line up. Money and quantities are formatted with integer
 * arithmetic on cents or hundredths, and the nickel-rounding flag from the options is used
 * everywhere money is printed.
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
import com.solsaza.logic.financial.FinancialDocumentNumbers
import com.solsaza.logic.model.Money

import kotlin.math.absoluteValue
import kotlin.math.roundToLong

/**
 * Monospace plain-text rendering of a quote, invoice or receipt, with aligned columns.
 */
object PlainTextQuoteInvoiceGenerator {
    /**
     * Column widths for the item table; W_DESC plus W_QTY, W_PRICE and W_AMT plus the three
     * single-space separators add up to 74 characters.
     */
    private const val W_DESC = 40

    private const val W_QTY = 7

    private const val W_PRICE = 12

    private const val W_AMT = 12

    fun generate(
        quote: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        displayDate: String,
        includeApprovalPackFooter: Boolean,
    ): String {
        val profile = ProfileManager.profile
        // With a client, the snapshot result is used, and a null result falls back to the
        // unchanged quote; without a client the quote is used as given.
        val q = client?.let { quote.withClientProfileSnapshot(it) ?: quote } ?: quote
        // The footnote is set only for tax-inclusive configs; leaving it null makes the footnote
        // block near the end skip itself.
        val options =
            buildHtmlExportOptionsFromProfile(profile, kind).copy(
                pricesIncludeSalesTaxFootnote =
                    if (q.config.pricesIncludeSalesTax) {
                        "Tax-inclusive: taxable line totals include tax; the sales tax line is the estimated tax portion of those amounts."
                    } else {
                        null
                    },
            )
        val title = FinancialDocumentNumbers.documentTitle(kind)
        val w = 72
        val sb = StringBuilder(18_000)
        appendRuleMajor(sb)
        // Centers the title on a 72-column line; a 7-character title gets (72 - 7) / 2 = 32
        // leading spaces, and titles of 72 or more characters get none.
        val pad = (w - title.length).coerceAtLeast(0) / 2
        sb.append(" ".repeat(pad) + title).append('\n')
        appendRuleMajor(sb)
        sb.append('\n')
        // Read once and handed to the detail and item sections; the totals section reads the same
        // flag from options itself.
        val nickel = options.cashRoundToNearestNickel
        appendBusinessHeader(sb, profile)
        sb.append('\n')
        appendBillToAndDocDetails(sb, profile, q, client, kind, displayDate, options, nickel)
        sb.append('\n')
        appendRuleMinor(sb)
        appendLineItemsSection(sb, q, nickel)
        sb.append('\n')
        appendRuleMinor(sb)
        appendTotalsSection(sb, q, options)
        sb.append('\n')
        appendNotesTermsSection(sb, profile, q, kind, options, includeApprovalPackFooter)
        sb.append('\n')
        sb.append(formatDocumentGeneratedOn(profile)).append('\n')
        options.pricesIncludeSalesTaxFootnote?.takeIf { it.isNotBlank() }?.let { foot ->
            sb.append('\n')
            sb.append(foot.trim()).append('\n')
        }
        if (options.documentFinePrint.isNotBlank()) {
            sb.append('\n')
            appendRuleMajor(sb)
            sb.append(options.documentFinePrint.trim()).append('\n')
            appendRuleMajor(sb)
        }
        // trimEnd drops trailing blank lines and spaces left by the last section, so the result
        // always ends in exactly one newline.
        @Suppress("UnnecessaryParentheses")
        return (sb.toString().trimEnd() + "\n")
    }

    /**
     * Cuts the trimmed text every w characters, ignoring word boundaries: 90 characters at w = 40
     * give chunks of 40, 40 and 10. Blank text yields a single em dash, and a non-positive width
     * returns the whole trimmed text as one chunk.
     */
    private fun splitFixedChunks(s: String, w: Int): List<String> {
        val t = s.trim()
        if (t.isEmpty()) {
            return listOf("—")
        }
        if (w <= 0) {
            return listOf(t)
        }
        val out = mutableListOf<String>()
        var i = 0
        while (i < t.length) {
            val e = (i + w).coerceAtMost(t.length)
            out.add(t.substring(i, e))
            i = e
        }
        return out
    }

    private fun appendLineItemsSection(
        sb: StringBuilder,
        q: Quote,
        nickel: Boolean,
    ) {
        val w = 72
        val sep = " "
        val h1 = "ITEMS".padEnd(W_DESC)
        val h2 = "QTY".padStart(W_QTY)
        val h3 = "PRICE".padStart(W_PRICE)
        val h4 = "AMOUNT".padStart(W_AMT)
        sb.append(h1 + sep + h2 + sep + h3 + sep + h4).append('\n')
        // The four columns plus separators total 74, so the underline is capped at 72 characters.
        sb.append("─".repeat(w.coerceAtMost(W_DESC + 1 + W_QTY + 1 + W_PRICE + 1 + W_AMT))).append('\n')
        for (item in q.items) {
            // Blank description lines are dropped. The first remaining line shares the row with
            // the numbers, and the rest print as continuation lines; an empty description shows an
            // em dash.
            val lines = item.description.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val first = lines.firstOrNull() ?: "—"
            val rest = lines.drop(1)
            val q2 = formatQuantityForColumn(item.quantity)
            val pu = formatCurrency(item.unitPrice, nickel)
            val amt = formatCurrency(item.subtotal, nickel)
            val qNum = q2.padStart(W_QTY)
            val puNum = pu.padStart(W_PRICE)
            val amtNum = amt.padStart(W_AMT)
            appendWrappedItemRow(sb, first, qNum, puNum, amtNum, rest)
        }
    }

    private fun appendWrappedItemRow(
        sb: StringBuilder,
        itemTitle: String,
        qtyCol: String,
        priceCol: String,
        amtCol: String,
        extraDescLines: List<String>,
    ) {
        // A title longer than W_DESC wraps. Its first 40 characters sit on the numeric row, and
        // later chunks get their own lines padded to 40. Each extra description line is cut into
        // 40-character chunks indented by two spaces, so such a line is at most 42 characters.
        val parts = splitFixedChunks(itemTitle, W_DESC)
        val titleFirst = parts.firstOrNull() ?: "—"
        val wrapped = parts.drop(1)
        sb.append(titleFirst.padEnd(W_DESC) + " " + qtyCol + " " + priceCol + " " + amtCol).append('\n')
        for (w in wrapped) {
            sb.append(w.padEnd(W_DESC)).append('\n')
        }
        for (ex in extraDescLines) {
            for (segment in splitFixedChunks(ex, W_DESC)) {
                sb.append(("  " + segment).take(72)).append('\n')
            }
        }
    }

    private fun appendNotesTermsSection(
        sb: StringBuilder,
        profile: BusinessProfile,
        q: Quote,
        kind: CustomerEmailKind,
        options: HtmlExportOptions,
        includeApprovalPackFooter: Boolean,
    ) {
        sb.append("Notes / Terms").append('\n')
        sb.append('\n')
        // The validity summary appears only on quotes, and only when the options enable it.
        if (kind == CustomerEmailKind.QUOTE && options.documentShowQuoteValidity) {
            val line =
                DocumentQuoteValidity.validitySummaryLine(
                    q.date,
                    q.dateTimestamp,
                    options.quoteValidityDays,
                    profile.dateDisplayStyle,
                )
            sb.append(line).append('\n')
            sb.append('\n')
        }
        if (profile.licenseNumber.isNotBlank()) {
            // Printed whenever a license number exists, regardless of showLicenseOnDocuments, and
            // with a different prefix than the header uses.
            sb.append("NO. " + profile.licenseNumber.trim()).append('\n')
            sb.append('\n')
        }
        if (options.paymentSummaryLines.isNotEmpty()) {
            for (p in options.paymentSummaryLines) {
                sb.append(p.trim().uppercase()).append('\n')
            }
            sb.append('\n')
        }
        // Payment terms are always printed; blank terms become "Due on completion" before being
        // uppercased.
        sb.append(humanizePaymentTermsForPlain(q.paymentTerms).uppercase()).append('\n')
        if (includeApprovalPackFooter) {
            sb.append('\n')
            sb.append("Approval Request").append('\n')
            sb.append(
                "Please review the scope and totals above. To accept this estimate, reply to this message.",
            ).append('\n')
        }
    }

    /**
     * Known codes match case-insensitively after trimming, so " net_30 " gives "Due within 30
     * days". Any other non-blank code has underscores turned into spaces and each word
     * capitalized: "pay_upfront" becomes "Pay Upfront".
     */
    internal fun humanizePaymentTermsForPlain(raw: String): String =
        when (raw.uppercase().trim()) {
            "DUE_ON_COMPLETION" -> "Due on completion"
            "DUE_ON_RECEIPT" -> "Due when you receive the invoice"
            "NET_15" -> "Due within 15 days"
            "NET_30" -> "Due within 30 days"
            else ->
                if (raw.isNotBlank()) {
                    raw.replace("_", " ").lowercase()
                        .split(" ").filter { it.isNotBlank() }.joinToString(" ") { w ->
                            w.replaceFirstChar { it.uppercaseChar() }
                        }
                } else {
                    "Due on completion"
                }
        }

    private fun appendRuleMajor(sb: StringBuilder) {
        sb.append("═".repeat(72)).append('\n')
    }

    private fun appendRuleMinor(sb: StringBuilder) {
        sb.append("─".repeat(72)).append('\n')
    }

    private fun appendTotalsSection(
        sb: StringBuilder,
        q: Quote,
        options: HtmlExportOptions,
    ) {
        val nickel = options.cashRoundToNearestNickel
        appendTotalLine(sb, "Subtotal:", formatCurrency(q.rawSubtotal, nickel))
        // The discount line appears for every type but NONE; a leading minus is added to the
        // formatted amount.
        if (q.discountType != DiscountType.NONE) {
            val label = "Discount (" + discountTypeLabel(q.discountType) + "):"
            appendTotalLine(sb, label, "-" + formatCurrency(q.discountAmount, nickel))
        }
        if (options.documentShowSalesTaxLine) {
            // salesTaxRate is a fraction. A whole percentage such as 6.0 prints as "6". Other
            // values are rounded to hundredths of a percent and always show two decimals: 6.5
            // gives x = 650 and "6.50", and 6.05 gives x = 605, whose remainder 5 is zero-padded
            // to "6.05".
            val rate = q.config.salesTaxRate * 100.0
            val ratePct = when {
                rate % 1.0 == 0.0 -> rate.toInt().toString()
                else -> {
                    val x = (100.0 * rate).roundToLong()
                    "${x / 100}." + if (x % 100 < 10) "0${x % 100}" else "${x % 100}"
                }
            }
            appendTotalLine(sb, "Sales " + ratePct + "%:", formatCurrency(q.totalSalesTax, nickel))
        }
        sb.append("─".repeat(40)).append('\n')
        appendTotalLine(sb, "Total:", formatCurrency(q.grandTotal, nickel))
        // Both lines print grandTotal.
        appendTotalLine(sb, "Amount Due (USD):", formatCurrency(q.grandTotal, nickel))
    }

    private fun appendTotalLine(
        sb: StringBuilder,
        label: String,
        value: String,
    ) {
        // Labels are padded to 28 columns so the values align; a label of 28 characters or more
        // runs straight into its value.
        val labelPad = 28
        sb.append(label.padEnd(labelPad) + value).append('\n')
    }

    private fun appendBillToAndDocDetails(
        sb: StringBuilder,
        profile: BusinessProfile,
        q: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        displayDate: String,
        options: HtmlExportOptions,
        nickel: Boolean,
    ) {
        val billToHead = FinancialDocumentNumbers.numberLabel(kind)
        val dateLine = FinancialDocumentNumbers.dateLabel(kind)
        val docNum = FinancialDocumentNumbers.displayNumber(q, kind)
        // Receipts prefer the stored receipt date and use displayDate only when none is available.
        val docDate =
            when (kind) {
                CustomerEmailKind.RECEIPT ->
                    FinancialDocumentNumbers.receiptDateIso(q) ?: displayDate
                else -> displayDate
            }
        sb.append("Bill to").append('\n')
        sb.append(q.clientName.uppercase()).append('\n')
        // Each contact field honors the client's own visibility flag; with no client, all
        // non-blank fields are shown. Address lines are trimmed, and empty ones are skipped.
        val addrOk = client == null || client.showAddressOnQuotes
        if (addrOk && q.address.isNotBlank()) {
            for (line in q.address.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
                sb.append(line).append('\n')
            }
        }
        val phoneOk = client == null || client.showPhoneOnQuotes
        if (phoneOk && q.clientPhone.isNotBlank()) {
            // The phone line is skipped if formatting yields only whitespace.
            val d0 = PhoneNumberFormat.formatNanp(q.clientPhone).trim()
            if (d0.isNotEmpty()) {
                sb.append(d0).append('\n')
            }
        }
        val emailOk = client == null || client.showEmailOnQuotes
        if (emailOk && q.clientEmail.isNotBlank()) {
            sb.append(q.clientEmail.trim()).append('\n')
        }
        sb.append('\n')
        sb.append(billToHead + " " + docNum).append('\n')
        sb.append(dateLine + " " + docDate).append('\n')
        if (kind == CustomerEmailKind.INVOICE) {
            // For invoices, displayDate is printed both as the document date and as the payment
            // due date.
            sb.append("Payment Due: $displayDate").append('\n')
        }
        // These formatters are passed to PartialPaymentLogic, so its lines use the same nickel
        // rounding; dates are only trimmed.
        val fmtM = { m: Money -> formatCurrency(m, nickel) }
        val fmtD = { iso: String -> iso.trim() }
        when (kind) {
            CustomerEmailKind.RECEIPT -> {
                val r =
                    PartialPaymentLogic.receiptPresentationForDocument(
                        q, docDate, fmtM, fmtD,
                    )
                for (line in r.docDetailLines) {
                    sb.append(line.label + " " + line.value).append('\n')
                }
            }
            CustomerEmailKind.INVOICE ->
                if (q.isPaid) {
                    val inv = PartialPaymentLogic.invoicePresentationForDocument(q, displayDate, fmtM, fmtD)
                    for (line in inv.docDetailLines) {
                        sb.append(line.label + " " + line.value).append('\n')
                    }
                }
            else -> { }
        }
        sb.append('\n')
        val totalLabel = when (kind) {
            CustomerEmailKind.RECEIPT -> "Amount Paid (USD)"
            else -> "Amount Due (USD)"
        }
        // Receipts report the amount received; every other kind reports the grand total.
        val totalValue = when (kind) {
            CustomerEmailKind.RECEIPT -> formatCurrency(q.amountReceived, nickel)
            else -> formatCurrency(q.grandTotal, nickel)
        }
        sb.append(totalLabel + ": " + totalValue).append('\n')
    }

    private fun appendBusinessHeader(
        sb: StringBuilder,
        profile: BusinessProfile,
    ) {
        val phone2 = PhoneNumberFormat.formatNanp(profile.phone).trim()
        // The license suffix rides on the business name line. A standalone license line appears
        // only when the name is hidden, the license is enabled and the number is not blank.
        if (profile.showBusinessNameOnDocuments) {
            sb.append(profile.documentBusinessNameOrFallback() + profile.documentLicenseSuffix()).append('\n')
        } else if (profile.showLicenseOnDocuments && profile.licenseNumber.isNotBlank()) {
            sb.append("NO# " + profile.licenseNumber.trim()).append('\n')
        }
        if (profile.showAddressOnDocuments) {
            for (line in profile.documentAddressStreetLines()) {
                sb.append(line).append('\n')
            }
            profile.documentAddressCityStateZipLine()?.let { sb.append(it).append('\n') }
            if (profile.documentShowsCountryLine()) {
                sb.append("United States").append('\n')
            }
        }
        if (profile.showPhoneOnDocuments && phone2.isNotEmpty()) {
            sb.append(phone2).append('\n')
        }
        if (profile.showEmailOnDocuments && profile.email.isNotBlank()) {
            sb.append(profile.email.trim()).append('\n')
        }
        if (profile.showWebsiteOnDocuments && profile.website.isNotBlank()) {
            sb.append(profile.website.trim().lowercase()).append('\n')
        }
    }

    internal fun formatCurrency(
        money: Money,
        cashRoundToNickel: Boolean,
    ): String {
        // Whole dollars come from integer division of cents, and the remainder is zero-padded to
        // two digits: 1205 cents print as "$12.05".
        val m = if (cashRoundToNickel) money.roundToNearestNickel() else money
        val cents = m.cents
        val w = cents / 100
        val f = (cents % 100).absoluteValue
        val fr = if (f < 10) "0$f" else "$f"
        return "$$w.$fr"
    }

    internal fun formatQuantityForColumn(qty: Double): String {
        // Quantities are rounded to hundredths. Whole values drop decimals, and others keep two
        // digits: 2.0 gives "2", 1.5 gives 150 and "1.50", and 3.07 gives "3.07". Anything that
        // rounds to zero prints "0" without a sign.
        val scaled = (100.0 * qty).roundToLong()
        return when {
            scaled == 0L -> "0"
            else -> {
                val neg = scaled < 0
                val a = scaled.absoluteValue
                val w = a / 100
                val f = (a % 100).absoluteValue
                val str =
                    when {
                        f == 0L -> "$w"
                        f < 10 -> "$w.0$f"
                        else -> "$w.$f"
                    }
                if (neg) "-$str" else str
            }
        }
    }

    private fun formatDocumentGeneratedOn(profile: BusinessProfile): String =
        DocumentGeneratedLine.format(profile)

    /**
     * The when has no else branch, so adding a DiscountType value requires a label here before the
     * code compiles.
     */
    internal fun discountTypeLabel(type: DiscountType): String {
        return when (type) {
            DiscountType.NONE -> "None"
            DiscountType.SENIOR -> "Senior"
            DiscountType.MILITARY -> "Military"
            DiscountType.RESPONDER -> "First responder"
            DiscountType.CUSTOM -> "Custom"
        }
    }
}
