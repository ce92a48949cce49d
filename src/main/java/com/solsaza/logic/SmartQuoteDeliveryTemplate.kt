/*
 * Renders quote, invoice and receipt details as a fixed plain-text email body framed by
 * 44-character rule lines. Both public builders pass per-document wording (intro, section title,
 * id label, closing line) into one private layout routine, so the quote preview and the QUOTE
 * email body are identical for the same input. The layout trims each field, puts a dash in place
 * of blank required fields, and leaves out the id row, services list, contact block and fine print
 * when their text is empty.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.CustomerEmailKind

/** Shared intro line for quote delivery/send previews in [buildSmartQuoteDeliveryText]. */
const val SmartQuoteDeliveryIntro = "Here is the quote we discussed. Please reply with your approval."

/** Intro line for invoice emails. */
private const val InvoicePlainTextIntro = "Here is your invoice summary."

/**
 * Deterministic block for copy-paste emails.
 */
fun buildSmartQuoteDeliveryText(input: SmartQuoteDeliveryTemplateInput): String =
    buildPlainTextBillingDocumentBlock(
        input = input,
        introLine = SmartQuoteDeliveryIntro,
        sectionTitle = "QUOTE DETAILS",
        idLabel = "Quote #",
        closingLine = "Reply ACCEPT to confirm.",
    )

/**
 * Full customer-facing email body by [kind]. Replaces the intro line, section title, id label
 * and closing line per document type; otherwise shares the same layout as [buildSmartQuoteDeliveryText].
 */
fun buildPlainTextBillingEmailBackupBody(kind: CustomerEmailKind, input: SmartQuoteDeliveryTemplateInput): String {
    // The when lists each CustomerEmailKind case with no else branch, so a new kind needs its own
    // branch here before this compiles.
    return when (kind) {
        CustomerEmailKind.INVOICE -> buildPlainTextBillingDocumentBlock(
            input = input,
            introLine = InvoicePlainTextIntro,
            sectionTitle = "INVOICE DETAILS",
            idLabel = "Invoice #",
            closingLine = "Please remit payment per your agreement.",
        )
        CustomerEmailKind.QUOTE -> buildPlainTextBillingDocumentBlock(
            input = input,
            introLine = SmartQuoteDeliveryIntro,
            sectionTitle = "QUOTE DETAILS",
            idLabel = "Quote #",
            closingLine = "Reply ACCEPT to confirm.",
        )
        CustomerEmailKind.RECEIPT -> buildPlainTextBillingDocumentBlock(
            input = input,
            introLine = "Payment received — thank you.",
            sectionTitle = "RECEIPT DETAILS",
            idLabel = "Receipt #",
            closingLine = "This confirms your payment was recorded.",
        )
    }
}

private fun buildPlainTextBillingDocumentBlock(
    input: SmartQuoteDeliveryTemplateInput,
    introLine: String,
    sectionTitle: String,
    idLabel: String,
    closingLine: String,
): String {
    // Required fields fall back to a dash so their rows always print, even when the input is
    // blank.
    val business = input.businessName.trim().ifBlank { "—" }
    val job = input.jobName.trim().ifBlank { "—" }
    val date = input.date.trim().ifBlank { "—" }
    val total = input.totalFormatted.trim().ifBlank { "—" }
    // 44-char separator rule.
    val rule = "═".repeat(44)
    // Location may span several lines; each is trimmed and blank ones dropped, so "A\n\n B " gives
    // the two rows A and B.
    val locLines = input.serviceLocation.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
    val phone = input.phoneFormatted.trim()
    val email = input.email.trim()

    return buildString {
        appendLine(introLine)
        appendLine()
        appendLine(rule)
        appendLine("  $sectionTitle")
        appendLine(rule)
        appendLine()
        appendLine("  Business   : $business")
        appendLine("  Job        : $job")
        appendLine("  Date       : $date")
        val qid = input.quoteId.trim()
        if (qid.isNotEmpty()) {
            // Padding the label to 11 characters lines its colon up with the fixed rows: "Quote #"
            // (7 characters) gains four spaces, "Invoice #" gains two.
            appendLine("  ${idLabel.padEnd(11)}: $qid")
        }
        if (input.items.isNotEmpty()) {
            appendLine()
            appendLine("  SERVICES:")
            for (item in input.items) {
                // Quantity 1.0 prints no suffix; any other value prints the Double as is, so 2.0
                // shows " (x2.0)".
                val qtyStr = if (item.quantity == 1.0) "" else " (x${item.quantity})"
                appendLine("  • ${item.description}${qtyStr}")
                appendLine("    ${item.subtotalFormatted}")
            }
        }
        appendLine()
        appendLine("  TOTAL      : $total")
        if (locLines.isNotEmpty() || phone.isNotEmpty() || email.isNotEmpty()) {
            appendLine()
            appendLine(rule)
            if (locLines.isNotEmpty()) {
                locLines.forEachIndexed { index, line ->
                    val label = if (index == 0) "  Location   :" else "              "
                    appendLine("$label $line")
                }
            }
            if (phone.isNotEmpty()) appendLine("  Phone      : $phone")
            if (email.isNotEmpty()) appendLine("  Email      : $email")
        }
        appendLine()
        appendLine(rule)
        appendLine()
        appendLine("  $closingLine")
        appendLine()
        // append rather than appendLine leaves no newline after the last rule when there is no
        // fine print.
        append(rule)
        // Fine print follows a blank line; the final trimEnd drops the newline after it, so the
        // text never ends in whitespace.
        val footer = input.documentFinePrint.trim()
        if (footer.isNotEmpty()) {
            appendLine()
            appendLine()
            append(footer)
            appendLine()
        }
    }.trimEnd()
}
