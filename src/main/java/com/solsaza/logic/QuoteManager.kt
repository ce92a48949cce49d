package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money

class QuoteManager {
    companion object {
        /**
         * Returns the stored grandTotal and does not recompute it from items.
         */
        fun calculateTotal(quote: Quote): Money = quote.grandTotal

        fun generateQuoteSummary(
            quote: Quote,
            client: BusinessClient,
        ): String {
            // Truncates rather than rounds to cents, so 12.349 shows as 12.34. Totals beyond
            // Int.MAX_VALUE cents clamp in toInt().
            val roundedTotal = (calculateTotal(quote).amountAsDouble * 100).toInt() / 100.0
            return """
                --- SolsaZa QUOTE ---
                Client: ${client.name}
                Items: ${quote.items.size}
                Total (inc. tax): $$roundedTotal
                Status: ${if (quote.isApproved) "APPROVED" else "PENDING"}
                -----------------------
            """.trimIndent()
        }
    }
}
