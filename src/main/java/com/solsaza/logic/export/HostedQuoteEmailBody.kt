/*
 * Builds a plain-text customer email whose first line is the trimmed view link, followed by a
 * sentence naming the document kind and the sender, plus a closing line for quotes and receipts
 * only.
 */
package com.solsaza.logic.export

import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.CustomerEmailKind

/**
 * Plain-text email body that sends a **link** to the hosted document viewer.
 */
object HostedQuoteEmailBody {
    fun build(
        kind: CustomerEmailKind,
        viewUrl: String,
        businessName: String = ProfileManager.profile.businessName.trim(),
    ): String {
        // A blank or whitespace-only name falls back to the generic phrase, e.g. "Your quote from
        // your service provider is ready…".
        val who = businessName.ifBlank { "your service provider" }
        val docLabel = when (kind) {
            CustomerEmailKind.INVOICE -> "invoice"
            CustomerEmailKind.RECEIPT -> "receipt"
            CustomerEmailKind.QUOTE -> "quote"
        }
        return buildString {
            append(viewUrl.trim())
            append("\n\n")
            append("Your $docLabel from $who is ready to view in your browser.")
            // Invoices get no closing line.
            if (kind == CustomerEmailKind.QUOTE) {
                append("\n\nReply to this email when you're ready to approve.")
            } else if (kind == CustomerEmailKind.RECEIPT) {
                append("\n\nThank you for your payment.")
            }
        }
    }
}
