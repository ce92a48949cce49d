/*
 * Maps each quote status to a filter entry, plus an ALL entry with no status, and decides whether
 * a client belongs under a filter by checking the statuses of that client's listed quotes.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.quotesForRegistryList

enum class QuoteFilter(val displayName: String, val status: QuoteStatus?) {
    ALL("All", null),
    DRAFTS(QuoteStatus.DRAFT.displayName, QuoteStatus.DRAFT),
    WAITING(QuoteStatus.SENT.displayName, QuoteStatus.SENT),
    PENDING(QuoteStatus.APPROVED.displayName, QuoteStatus.APPROVED),
    SCHEDULED(QuoteStatus.SCHEDULED.displayName, QuoteStatus.SCHEDULED),
    COMPLETED(QuoteStatus.COMPLETED.displayName, QuoteStatus.COMPLETED),
    INVOICE_SENT(QuoteStatus.INVOICE_SENT.displayName, QuoteStatus.INVOICE_SENT),
    PARTIAL_PAID(QuoteStatus.PARTIAL_PAID.displayName, QuoteStatus.PARTIAL_PAID),
    PAID(QuoteStatus.PAID.displayName, QuoteStatus.PAID),
    REFUNDED(QuoteStatus.REFUNDED.displayName, QuoteStatus.REFUNDED),
    DECLINED(QuoteStatus.DECLINED.displayName, QuoteStatus.DECLINED),
    EXPIRED(QuoteStatus.EXPIRED.displayName, QuoteStatus.EXPIRED);

    /**
     * Filters with a status take the colour that QuoteStatusRegistry gives that status; ALL has no
     * status and falls back to the fixed value.
     */
    val colorHex: Long
        get() = status?.let { QuoteStatusRegistry.getStatusColorHex(it) } ?: 0xFF64748B

    /**
     * A client matches when any one of its listed quotes resolves to this filter's status, with
     * archived quotes included only when showArchivedQuotes is set; a client with no listed quotes
     * matches only ALL.
     */
    fun matches(client: BusinessClient, showArchivedQuotes: Boolean): Boolean {
        if (this == ALL) return true
        val statuses = client.quotesForRegistryList(showArchivedQuotes).map { QuoteStatusRegistry.getQuoteStatus(it) }
        return status != null && statuses.contains(status)
    }
}
