/*
 * Decides when guided first-run offers a way to skip adding the first client or creating the first
 * quote, and carries out that skip. Each decision reads the current step from FirstRunBusinessGate
 * at call time. Every defer path ends in abortGuidedQuoteHandoff. That method may delete a lone
 * client that has no valid quote, then sets the full-dashboard landing preference and clears the
 * first-run navigation flags. It does this through fresh OnboardingManager instances, which keep
 * their state only in the registry.
 */
package com.solsaza.logic.onboarding

import com.solsaza.logic.ClientManager

/**
 * Abort / defer paths for guided first-run (add client, create quote).
 */
object GuidedSetupAbort {

    /**
     * The default argument is evaluated on each call, so a caller that passes no step gets the
     * current one.
     */
    fun shouldOfferDefer(step: FirstRunSetupStep = FirstRunBusinessGate.requiredSetupStep()): Boolean =
        when (step) {
            FirstRunSetupStep.NeedsClient,
            FirstRunSetupStep.NeedsQuote,
            -> true
            FirstRunSetupStep.IncompleteProfile,
            FirstRunSetupStep.Complete,
            -> false
        }

    /**
     * Because shouldOfferDefer() is true for NeedsClient, this comes down to the current step
     * being NeedsClient.
     */
    fun shouldOfferDeferAddClient(): Boolean =
        shouldOfferDefer() && FirstRunBusinessGate.requiredSetupStep() == FirstRunSetupStep.NeedsClient

    fun shouldOfferDeferFirstQuote(clientId: String): Boolean {
        if (!shouldOfferDefer()) return false
        if (FirstRunBusinessGate.requiredSetupStep() != FirstRunSetupStep.NeedsQuote) return false
        // Both ids are trimmed, so " c1 " matches "c1". A null or blank resolved id never matches,
        // even when clientId is blank.
        val target = FirstRunGuidanceEngine.resolveFirstQuoteClientId()?.trim().orEmpty()
        return target.isNotEmpty() && target == clientId.trim()
    }

    fun deferFromFirstClientSetup() {
        // Pruning runs before the lone-client check, so that check counts clients and quotes after
        // invalid ones are removed.
        FirstRunBusinessGate.pruneInvalidClientsAndQuotesOnly()
        abortGuidedQuoteHandoff(removeLoneClientWithoutQuote = true)
    }

    fun deferFromFirstQuoteSetup() {
        abortGuidedQuoteHandoff(removeLoneClientWithoutQuote = false)
    }

    fun deferRemainingSetup() {
        when (FirstRunBusinessGate.requiredSetupStep()) {
            FirstRunSetupStep.NeedsClient -> deferFromFirstClientSetup()
            FirstRunSetupStep.NeedsQuote -> deferFromFirstQuoteSetup()
            FirstRunSetupStep.IncompleteProfile,
            FirstRunSetupStep.Complete,
            -> abortGuidedQuoteHandoff(removeLoneClientWithoutQuote = false)
        }
    }

    private fun abortGuidedQuoteHandoff(removeLoneClientWithoutQuote: Boolean) {
        // Deletion is considered only on the first-client path and only when no valid quote exists
        // anywhere.
        if (removeLoneClientWithoutQuote && !FirstRunBusinessGate.hasValidQuote()) {
            val validClients = ClientManager.getAllClients()
                .filter { !it.isArchived && ClientManager.isStoredClientValid(it) }
            // With two or more valid, non-archived clients, nothing is deleted.
            if (validClients.size == 1) {
                val lone = validClients.first()
                // all() is true for an empty quote list, so a client with no quotes at all is
                // deleted.
                if (lone.quotes.all { !FirstRunBusinessGate.isStoredQuoteValid(it) }) {
                    ClientManager.deleteClient(lone.id)
                }
            }
        }
        // This runs on every path, whether or not a client was deleted.
        OnboardingManager().markPreferFullDashboardLanding()
        OnboardingManager().clearFirstRunNavigationFlags()
    }
}
