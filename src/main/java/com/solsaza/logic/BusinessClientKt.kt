@file:JvmName("BusinessClientKt")

package com.solsaza.logic

import com.solsaza.logic.billing.Quote

/**
 * Quote surfaced by the global Quote Builder sheet for this client (most urgent / active first).
 * Considers non-archived quotes only; within that set, selects the highest [QuotePriorityEngine.quotePriorityScore].
 * If every quote is archived, returns null.
 */
fun BusinessClient.quoteOpenedFromQuoteBuilder(
    todayKey: String = OverviewHubEngine.todayDateKey(),
): Quote? {
    // maxByOrNull returns null for an empty sequence, so this is null when there are no quotes or
    // all are archived. Ties keep the earliest quote.
    val visible = quotes.asSequence().filter { !it.isArchived }
    return visible.maxByOrNull {
        QuotePriorityEngine.quotePriorityScore(it, todayKey)
    }
}

/**
 * Single-line sort tier for Client Registry (lower = higher in list).
 * Archived clients always last.
 */
fun BusinessClient.clientRegistrySortTier(): Int {
    // 99 sorts archived clients after every active tier, 0 through 4.
    if (isArchived) return 99
    return when {
        // The first match wins, so one paid quote puts a client at tier 0 whatever its other
        // quotes are.
        quotes.any { it.isPaid } -> 0
        quotes.any { it.jobCompletedAt != null } -> 1
        quotes.any { it.isApproved && it.scheduledDate != null } -> 2
        quotes.isNotEmpty() -> 3
        else -> 4
    }
}

/** Quotes shown in detail / registry list; archived invoices are hidden unless [showArchivedQuotes]. */
fun BusinessClient.quotesForRegistryList(showArchivedQuotes: Boolean): List<Quote> =
    if (showArchivedQuotes) {
        quotes.toList()
    } else {
        quotes.filter { !it.isArchived }
    }

/** Job photos linked to the given quote, for the invoice-generation sheet. */
fun BusinessClient.jobPhotosForInvoice(quoteId: String): List<JobPhotoRef> =
    jobPhotos.filter { it.linkedQuoteId == quoteId }
