package com.solsaza.logic.onboarding

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.billing.Quote

/** Guidance helpers for first-run dashboard placement and quote entry. */
object FirstRunGuidanceEngine {

    fun activeClients(): List<BusinessClient> =
        ClientManager.getAllClients().filter { !it.isArchived }

    /**
     * Quotes under archived clients are excluded even when the quote itself is not archived.
     * Validity is not checked.
     */
    fun activeQuotes(): List<Quote> =
        activeClients()
            .flatMap { it.quotes }
            .filter { !it.isArchived }

    fun hasAnyClient(): Boolean = activeClients().isNotEmpty()

    fun hasAnyQuote(): Boolean = activeQuotes().isNotEmpty()

    fun hasClientAndQuote(): Boolean = hasAnyClient() && hasAnyQuote()

    /**
     * True while no active client exists and full-dashboard landing is not preferred.
     */
    fun shouldShowFirstRunDashboard(): Boolean =
        !hasAnyClient() &&
            !OnboardingManager().preferFullDashboardLandingActive()

    /** No active (non-archived) clients. */
    fun isFirstClientEver(): Boolean = !hasAnyClient()

    /**
     * Client to resume the first quote for, before any quote exists.
     * - Returns null once a quote exists or full-dashboard landing is preferred.
     * - A pending target that is still an active client wins.
     * - Otherwise: exactly one active client → that id; 0 or 2+ → null.
     */
    fun resolveFirstQuoteClientId(): String? {
        // Once any active quote exists, the first-quote flow ends, whatever the landing
        // preference.
        if (hasAnyQuote()) return null
        if (OnboardingManager().preferFullDashboardLandingActive()) return null
        val pending = OnboardingManager().peekPendingFirstQuoteClientId()
        // A pending id for a deleted or archived client is ignored, and the single-client fallback
        // applies.
        if (pending != null && activeClients().any { it.id == pending }) {
            return pending
        }
        // With two or more active clients there is no guess and the result is null.
        return activeClients().singleOrNull()?.id
    }

    fun firstQuoteResumeClientId(): String? = resolveFirstQuoteClientId()

    /** Remembers the active client chosen for the first quote, while no quote exists yet. */
    fun registerFirstQuoteTarget(clientId: String) {
        // Registration is ignored once any active quote exists.
        if (hasAnyQuote()) return
        // The trimmed id is stored; blank ids and ids of inactive clients are dropped silently.
        val id = clientId.trim()
        if (id.isEmpty()) return
        if (activeClients().none { it.id == id }) return
        OnboardingManager().setPendingFirstQuoteClientId(id)
    }

    /**
     * Marks the first PDF as shared, only when the master password was deferred
     * and no PDF was shared before.
     */
    fun recordFirstQuoteDeliveryHandoffOpened() {
        val onboarding = OnboardingManager()
        if (!onboarding.isMasterPasswordDeferred()) return
        // Repeat calls leave the flag unchanged.
        if (onboarding.isFirstPdfShared()) return
        onboarding.markFirstPdfShared()
    }
}
