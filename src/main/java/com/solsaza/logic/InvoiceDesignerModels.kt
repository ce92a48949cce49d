/*
 * Turns a business profile's payment settings into rows, then formats those rows as text lines or
 * as label–value pairs. The merge step starts from the legacy handle rows, keeps the visible
 * non-empty ones, and then appends the optional processor and detail rows.
 */
package com.solsaza.logic

/**
 * A handle-based method is added only when its handle is non-blank. Cash and Check are always
 * added with an empty detail, each carrying its own visibility flag.
 */
fun paymentMethodsFromLegacyHandlesOnly(p: BusinessProfile): List<DocumentPaymentMethod> = buildList {
    if (p.venmoHandle.isNotBlank()) add(DocumentPaymentMethod("Venmo", p.venmoHandle, p.showVenmoOnDocuments))
    if (p.zelleHandle.isNotBlank()) add(DocumentPaymentMethod("Zelle", p.zelleHandle, p.showZelleOnDocuments))
    if (p.cashAppHandle.isNotBlank()) add(DocumentPaymentMethod("Cash App", p.cashAppHandle, p.showCashAppOnDocuments))
    if (p.paypalHandle.isNotBlank()) add(DocumentPaymentMethod("PayPal", p.paypalHandle, p.showPaypalOnDocuments))
    add(DocumentPaymentMethod("Cash", "", p.showCashPaymentOnDocuments))
    add(DocumentPaymentMethod("Check", "", p.showCheckPaymentOnDocuments))
}

/** One row per enabled method, plus optional processor + detail lines. */
private fun mergeInvoicePaymentDocumentRows(profile: BusinessProfile): List<DocumentPaymentMethod> = buildList {
    addAll(
        paymentMethodsFromLegacyHandlesOnly(profile).filter { m ->
            m.showOnDocuments && !(m.label.isBlank() && m.detail.isBlank())
        },
    )
    // The processor text is trimmed, and the row is added as visible because its own flag was
    // already checked here.
    if (profile.showInvoiceAdditionalProcessorOnDocuments && profile.invoiceAdditionalProcessorText.isNotBlank()) {
        add(DocumentPaymentMethod("New Payment Processor", profile.invoiceAdditionalProcessorText.trim(), true))
    }
    if (profile.showInvoiceAdditionalPaymentDetailOnDocuments && profile.invoiceAdditionalPaymentDetailText.isNotBlank()) {
        add(DocumentPaymentMethod("Detail", profile.invoiceAdditionalPaymentDetailText.trim(), true))
    }
}

fun buildDocumentPaymentSummaryLines(profile: BusinessProfile, forPdf: Boolean = false): List<String> {
    return mergeInvoicePaymentDocumentRows(profile).map { m ->
        val l = m.label.trim()
        val d = m.detail.trim()
        when {
            // For PDF output only the label is kept, falling back to the detail when the label is
            // blank. For example, Venmo with handle @x yields "Venmo" rather than "Venmo: @x".
            forPdf -> l.ifBlank { d }
            l.isNotBlank() && d.isNotBlank() -> "$l: $d"
            else -> l.ifBlank { d }
        }
    }
}

fun buildDocumentPaymentSummaryAppend(profile: BusinessProfile, forPdf: Boolean = false): String {
    val lines = buildDocumentPaymentSummaryLines(profile, forPdf)
    // An empty list yields "" with no newline. Otherwise every line is preceded by a newline, so
    // two lines A and B give "\nA\nB".
    if (lines.isEmpty()) return ""
    return "\n" + lines.joinToString("\n")
}

/** Label–value pairs for display; rows without a label are shown as "Payment". */
fun documentPaymentRowsForUi(profile: BusinessProfile): List<Pair<String, String>> =
    mergeInvoicePaymentDocumentRows(profile).map { m ->
        val l = m.label.trim()
        val d = m.detail.trim()
        if (l.isNotBlank()) l to d else "Payment" to d
    }
