package com.solsaza.logic

import com.solsaza.core.P9Feature
import com.solsaza.core.TierCatalog
import com.solsaza.core.UserTier
import com.solsaza.logic.billing.Quote

/**
 * Pure tier checks for trial caps. Active quotes count = **non-archived** quotes on
 * **non-archived** profiles only (archived clients do not consume the cap).
 */
object TierLimitGate {

    fun canCreateNewActiveQuote(tier: UserTier): Boolean {
        // A cap of Int.MAX_VALUE means unlimited and skips counting.
        val cap = TierCatalog.resourceLimit(P9Feature.QUOTE_BUILDER, tier)
        if (cap == Int.MAX_VALUE) return true
        return TierRegistryCounts.activeQuoteCount() < cap
    }

    /**
     * Whether the quote with [quoteId] may be persisted for [client]. New documents respect the **global**
     * active-quote cap; re-saves of a quote id the client already has are always allowed.
     */
    fun canPersistQuote(client: BusinessClient, quoteId: String, tier: UserTier): Boolean {
        val cap = TierCatalog.resourceLimit(P9Feature.QUOTE_BUILDER, tier)
        if (cap == Int.MAX_VALUE) return true
        // An id this client already holds is a re-save, so the cap is not checked.
        val exists = client.quotes.any { it.quoteId == quoteId }
        if (exists) return true
        return TierRegistryCounts.activeQuoteCount() < cap
    }

    /**
     * Operator is **unarchiving** a quote while the vault is already at the active-quote cap.
     */
    fun unarchiveWouldExceedActiveQuoteCap(previous: Quote, updated: Quote, tier: UserTier): Boolean {
        // Only an archived-to-active change can go over the cap; any other change passes.
        if (!previous.isArchived || updated.isArchived) return false
        val cap = TierCatalog.resourceLimit(P9Feature.QUOTE_BUILDER, tier)
        if (cap == Int.MAX_VALUE) return false
        // At the cap, one more active quote would exceed it: cap 3 with 3 active blocks the
        // change.
        return TierRegistryCounts.activeQuoteCount() >= cap
    }

    fun canRegisterNewClient(tier: UserTier): Boolean {
        // Archived profiles do not count toward the client cap.
        val cap = TierCatalog.resourceLimit(P9Feature.CLIENT_REGISTRY, tier)
        if (cap == Int.MAX_VALUE) return true
        return TierRegistryCounts.nonArchivedProfileCount() < cap
    }
}
