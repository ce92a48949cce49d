package com.welbelix.solsaza

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.quotesForRegistryList

enum class QuoteFilter(
    val displayName: String,
    val status: QuoteStatus?
) {
    /**
     * ALL has no status, so it always matches and gets the neutral slate color.
     */
    ALL("All", null),
    DRAFTS(QuoteStatus.DRAFT.displayName, QuoteStatus.DRAFT),
    WAITING(QuoteStatus.SENT.displayName, QuoteStatus.SENT),
    /**
     * Each label comes from its status, so PENDING shows the APPROVED name.
     */
    PENDING(QuoteStatus.APPROVED.displayName, QuoteStatus.APPROVED),
    SCHEDULED(QuoteStatus.SCHEDULED.displayName, QuoteStatus.SCHEDULED),
    COMPLETED(QuoteStatus.COMPLETED.displayName, QuoteStatus.COMPLETED),
    INVOICE_SENT(QuoteStatus.INVOICE_SENT.displayName, QuoteStatus.INVOICE_SENT),
    PAID(QuoteStatus.PAID.displayName, QuoteStatus.PAID),
    DECLINED(QuoteStatus.DECLINED.displayName, QuoteStatus.DECLINED),
    EXPIRED(QuoteStatus.EXPIRED.displayName, QuoteStatus.EXPIRED);

    /**
     * Status pill accent: the registry color of this filter's status. [ALL] uses a neutral slate.
     */
    val colorHex: Long
        get() = status?.let { QuoteStatusRegistry.getStatusColorHex(it) } ?: 0xFF64748B

    /** True when any of the client's listed quotes has this filter's status; [ALL] always matches. */
    fun matches(client: BusinessClient, showArchivedQuotes: Boolean): Boolean {
        if (this == ALL) return true
        val list = client.quotesForRegistryList(showArchivedQuotes)
        // With an empty list, no filter matches except ALL.
        val calculatedStatuses = list.map { QuoteStatusRegistry.getQuoteStatus(it) }
        // The null check only satisfies the nullable type, because ALL is the sole entry without a
        // status and already returned above.
        return status != null && calculatedStatuses.contains(status)
    }
}
