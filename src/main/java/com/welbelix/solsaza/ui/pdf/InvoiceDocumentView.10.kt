package com.welbelix.solsaza.ui.pdf

import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.financial.FinancialDocumentNumbers
import java.time.LocalDate
import java.util.Locale

private fun paymentDueDisplay(quoteDateIso: String, paymentTermsRaw: String): String {
    // Locale.ROOT keeps case mapping independent of the device locale.
    val terms = paymentTermsRaw.uppercase(Locale.ROOT).trim()
    // Parsed before the terms are checked, so an unreadable quote date yields "—" even for terms
    // that need no date.
    val base = runCatching { LocalDate.parse(quoteDateIso.trim()) }.getOrNull() ?: return "—"
    return when {
        terms == "DUE_ON_COMPLETION" -> "On completion"
        terms == "DUE_ON_RECEIPT" -> base.format(friendlyDateFormatter)
        terms.startsWith("NET_") -> {
            // A non-numeric suffix such as "NET_X" also yields "—"; "NET_30" yields the quote date
            // plus 30 days.
            val days = terms.removePrefix("NET_").toIntOrNull() ?: return "—"
            base.plusDays(days.toLong()).format(friendlyDateFormatter)
        }
        else -> humanizePaymentTermsPlain(paymentTermsRaw)
    }
}

/**
 * Unknown terms become title case, e.g. "NET_45" gives "Net 45"; blank input falls back to "Due on
 * completion".
 */
private fun humanizePaymentTermsPlain(raw: String): String {
    return when (raw.uppercase(Locale.ROOT).trim()) {
        "DUE_ON_COMPLETION" -> "Due on completion"
        "DUE_ON_RECEIPT" -> "Due when you receive the invoice"
        "NET_15" -> "Due within 15 days"
        "NET_30" -> "Due within 30 days"
        else -> raw.takeIf { it.isNotBlank() }
            ?.replace('_', ' ')
            ?.lowercase(Locale.ROOT)
            ?.split(' ')
            ?.filter { it.isNotBlank() }
            ?.joinToString(" ") { w -> w.replaceFirstChar { c -> c.uppercaseChar() } }
            ?: "Due on completion"
    }
}

private fun paymentTermsLongForm(q: Quote, kind: CustomerEmailKind): String {
    val terms = q.paymentTerms.uppercase(Locale.ROOT).trim()
    val docWord = FinancialDocumentNumbers.deliveryDocWord(kind)
    // A bad date does not abort here; only the due-by text becomes "—".
    val base = runCatching { LocalDate.parse(q.date.trim()) }.getOrNull()
    return when {
        terms == "DUE_ON_COMPLETION" -> {
            "Payment is due upon completion of the work described in this $docWord."
        }
        terms == "DUE_ON_RECEIPT" -> {
            "Payment is due when you receive this $docWord."
        }
        terms.startsWith("NET_") -> {
            val days = terms.removePrefix("NET_").toIntOrNull()
                ?: return "Payment terms: ${humanizePaymentTermsPlain(q.paymentTerms)}."
            val due = base?.plusDays(days.toLong())
            val dueStr = due?.format(friendlyDateFormatter) ?: "—"
            "Net $days: full payment is due within $days days of the $docWord date (due by $dueStr)."
        }
        else -> {
            "Payment terms: ${humanizePaymentTermsPlain(q.paymentTerms)}."
        }
    }
}
