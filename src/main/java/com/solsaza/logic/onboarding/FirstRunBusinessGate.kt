package com.solsaza.logic.onboarding

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ProvisioningManager
import com.solsaza.logic.billing.Quote

/** Decides whether the first-run business setup (profile, client, quote) is complete. */
object FirstRunBusinessGate {

    /**
     * Prunes invalid data, clears the full-dashboard landing preference once the profile
     * is valid, and reconciles or clears the provisioned state.
     */
    fun afterIdentityProfileSaved() {
        // Invalid clients and quotes are pruned first, but the profile is never reset here, unlike
        // pruneInvalidFirstRunData.
        pruneInvalidClientsAndQuotesOnly()
        if (hasValidFirstRunProfile()) {
            OnboardingManager().clearPreferFullDashboardLanding()
        }
        // This runs requiredSetupStep, which prunes storage again; anything short of Complete
        // clears the provisioned state.
        if (hasCompleteValidBusiness()) {
            ProvisioningManager.reconcileFirstRunBusinessState()
        } else {
            ProvisioningManager.clearAppProvisioned()
        }
    }

    /**
     * Not read-only: requiredSetupStep deletes invalid clients and quotes from storage.
     */
    fun hasCompleteValidBusiness(): Boolean =
        requiredSetupStep() == FirstRunSetupStep.Complete

    /** True only when the profile has all mandatory identity fields. */
    fun hasValidFirstRunProfile(profile: BusinessProfile = ProfileManager.profile): Boolean {
        return FirstRunIdentityValidation.hasMandatoryIdentityFields(profile)
    }

    /**
     * Archived clients are skipped, and archived quotes fail isStoredQuoteValid.
     */
    fun hasValidQuote(): Boolean =
        activeValidClients().any { client ->
            client.quotes.any { isStoredQuoteValid(it) }
        }

    /**
     * Minimal quote bar: non-blank id, at least one item, and at least one valid line —
     * non-blank description and quantity > 0.
     */
    fun isStoredQuoteValid(quote: Quote): Boolean {
        // Archived quotes count as invalid for the first-run steps; pruneInvalidClientsAndQuotesOnly
        // keeps them in storage.
        if (quote.isArchived) return false
        if (quote.quoteId.trim().isEmpty()) return false
        if (quote.items.isEmpty()) return false
        // One qualifying line is enough: lines ("", 1.0) and ("Labor", 2.0) together pass.
        return quote.items.any { item ->
            item.description.trim().isNotEmpty() && item.quantity > 0.0
        }
    }

    /**
     * Follows getAllClients order; null when no active valid client exists.
     */
    fun primaryValidClientId(): String? =
        activeValidClients().firstOrNull()?.id

    /**
     * Resets an invalid profile and removes invalid clients and quotes.
     * Returns true if anything changed.
     */
    fun pruneInvalidFirstRunData(): Boolean {
        var changed = false
        if (!hasValidFirstRunProfile()) {
            ProfileManager.saveProfile(BusinessProfile())
            changed = true
        }
        if (pruneInvalidClientsAndQuotesOnly()) {
            changed = true
        }
        return changed
    }

    fun pruneInvalidClientsAndQuotesOnly(): Boolean {
        var changed = false
        ClientManager.getAllClients()
            .filter { !ClientManager.isStoredClientValid(it) }
            .map { it.id }
            .forEach {
                ClientManager.deleteClient(it)
                changed = true
            }
        // Clients are read again after deletion, so quotes of removed clients are not visited;
        // archived clients' quotes are still pruned, archived quotes are kept.
        ClientManager.getAllClients().forEach { client ->
            client.quotes
                .filter { !it.isArchived && !isStoredQuoteValid(it) }
                .map { it.quoteId }
                .forEach { quoteId ->
                    ClientManager.removeStoredQuote(client.id, quoteId)
                    changed = true
                }
        }
        return changed
    }

    /**
     * Checks run in enum order, so the first unmet step is reported; a missing profile hides
     * missing clients.
     */
    fun requiredSetupStep(): FirstRunSetupStep {
        pruneInvalidClientsAndQuotesOnly()
        if (!hasValidFirstRunProfile()) return FirstRunSetupStep.IncompleteProfile
        val validClients = activeValidClients()
        if (validClients.isEmpty()) return FirstRunSetupStep.NeedsClient
        if (!validClients.any { client -> client.quotes.any { isStoredQuoteValid(it) } }) {
            return FirstRunSetupStep.NeedsQuote
        }
        return FirstRunSetupStep.Complete
    }

    private fun activeValidClients(): List<BusinessClient> =
        ClientManager.getAllClients().filter { !it.isArchived && ClientManager.isStoredClientValid(it) }
}
