/*
 * Companion helpers read a quote's grandTotal and render a fixed text summary of client name, item
 * count, total and approval state.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money

class QuoteManager {
    companion object {
        fun calculateTotal(quote: Quote): Money = quote.grandTotal

        fun generateQuoteSummary(
            quote: Quote,
            client: BusinessClient,
        ): String {
            // Money holds whole cents, so the total shows exactly, e.g. 115 cents as 1.15.
            val roundedTotal = calculateTotal(quote).cents / 100.0
            // In the raw string, $$ prints a literal dollar sign before the total, and trimIndent
            // removes the shared indentation.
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
