/*
 * Decides which quotes count as active receivables, lists them as client-tagged rows newest first,
 * and sums their outstanding amounts, skipping archived clients and quotes.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money

/**
 * Lists and totals the active receivables across clients.
 */
object FinancialReceivablesEngine {

    fun isQuoteCountingTowardActiveReceivables(quote: Quote): Boolean {
        if (quote.isArchived || !quote.isLocked || quote.isPaid || quote.isRefunded) return false
        if (quote.isDeclined) return false
        @Suppress("DEPRECATION")
        return when (QuoteStatusRegistry.getQuoteStatus(quote)) {
            QuoteStatus.DRAFT,
            QuoteStatus.DECLINED,
            QuoteStatus.REFUNDED,
            -> false
            else -> true
        }
    }

    /**
     * Duplicate quote IDs within one client keep only the first, while the same ID under different
     * clients gives separate rows.
     */
    internal fun listActiveReceivableRows(clients: Iterable<BusinessClient>): List<ActiveReceivableRow> =
        clients
            .filter { !it.isArchived }
            .flatMap { client ->
                client.quotes.asSequence()
                    .filter { !it.isArchived && isQuoteCountingTowardActiveReceivables(it) }
                    .distinctBy { it.quoteId }
                    .map { ActiveReceivableRow(client.id, it) }
                    .toList()
            }
            .sortedByDescending { it.quote.dateTimestamp }

    fun sumActiveReceivables(clients: Iterable<BusinessClient>): Money =
        listActiveReceivableRows(clients).fold(Money.zero()) { acc, row ->
            acc + row.quote.outstandingReceivable
        }
}
