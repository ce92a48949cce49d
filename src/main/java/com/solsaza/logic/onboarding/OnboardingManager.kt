/*
 * Keeps first-run onboarding state as string values in ClientManager.registryManager, keyed by
 * OnboardingKeys names. Boolean flags are written as "true" and cleared by saving an empty string.
 * Readers compare against "true", so any other value, or a missing registry, reads as false. Every
 * write is silently skipped when registryManager is null. The class has no fields, so separate
 * instances share state only through the registry. completeSetup saves rate defaults and then the
 * setup-finished marker that isSetupRequired checks.
 */
package com.solsaza.logic.onboarding

import com.solsaza.logic.ClientManager

/**
 * OnboardingManager controls the "First Run" experience.
 * It persists first-run flags in the registry
 * and manages handoff to full quote entry after guided onboarding completes.
 */
class OnboardingManager {

    /**
     * Returns true if the user hasn't completed the setup yet.
     */
    fun isSetupRequired(): Boolean {
        // Only a missing value counts as unfinished; any stored string, even "" or "false", means
        // setup is done. A null registry also makes this return true.
        return ClientManager.registryManager?.loadData("ST_SETUP_FINISHED") == null
    }

    /** Stashes the client id the first quote should open on. */
    fun setPendingFirstQuoteClientId(clientId: String) {
        // The id is stored trimmed, so peekPendingFirstQuoteClientId returns it as given minus
        // surrounding spaces.
        ClientManager.registryManager
            ?.saveData(OnboardingKeys.PENDING_FIRST_QUOTE_CLIENT_ID, clientId.trim())
    }

    /**
     * Sets the full-dashboard landing preference and drops any pending first-quote client id.
     */
    fun markPreferFullDashboardLanding() {
        ClientManager.registryManager
            ?.saveData(OnboardingKeys.PREFER_FULL_DASHBOARD_LANDING, "true")
        // Clearing the pending id means a later consumePendingFirstQuoteClientId returns null.
        clearPendingFirstQuoteClientId()
    }

    fun preferFullDashboardLandingActive(): Boolean {
        // Once any quote exists, this clears the stored preference as a side effect and reports
        // false, whatever was saved.
        if (FirstRunGuidanceEngine.hasAnyQuote()) {
            clearPreferFullDashboardLanding()
            return false
        }
        return ClientManager.registryManager
            ?.loadData(OnboardingKeys.PREFER_FULL_DASHBOARD_LANDING) == "true"
    }

    fun clearPreferFullDashboardLanding() {
        ClientManager.registryManager
            ?.saveData(OnboardingKeys.PREFER_FULL_DASHBOARD_LANDING, "")
    }

    /** Records [step] as the step auto-advance was attempted for. */
    fun markAutoAdvanceAttemptedForStep(step: FirstRunSetupStep) {
        // The enum name is stored so autoAdvanceAttemptedForStep can map it back.
        ClientManager.registryManager
            ?.saveData(OnboardingKeys.AUTO_ADVANCE_SETUP_STEP, step.name)
    }

    fun autoAdvanceAttemptedForStep(): FirstRunSetupStep? {
        val raw = ClientManager.registryManager
            ?.loadData(OnboardingKeys.AUTO_ADVANCE_SETUP_STEP)
            ?.trim()
            .orEmpty()
        // An exact name match is required; a cleared "" or an unknown name yields null.
        return FirstRunSetupStep.entries.firstOrNull { it.name == raw }
    }

    fun clearAutoAdvanceAttempted() {
        ClientManager.registryManager
            ?.saveData(OnboardingKeys.AUTO_ADVANCE_SETUP_STEP, "")
    }

    fun markFirstQuoteAutoOpenUsed() {
        ClientManager.registryManager
            ?.saveData(OnboardingKeys.FIRST_QUOTE_AUTO_OPEN_USED, "true")
    }

    fun isFirstQuoteAutoOpenUsed(): Boolean =
        ClientManager.registryManager?.loadData(OnboardingKeys.FIRST_QUOTE_AUTO_OPEN_USED) == "true"

    fun clearFirstQuoteAutoOpenUsed() {
        ClientManager.registryManager
            ?.saveData(OnboardingKeys.FIRST_QUOTE_AUTO_OPEN_USED, "")
    }

    /** Clears the auto-advance and first-quote auto-open flags. */
    fun clearFirstRunNavigationFlags() {
        clearAutoAdvanceAttempted()
        clearFirstQuoteAutoOpenUsed()
    }

    fun markFirstPdfShared() {
        ClientManager.registryManager
            ?.saveData(OnboardingKeys.FIRST_PDF_SHARED, "true")
    }

    fun isFirstPdfShared(): Boolean =
        ClientManager.registryManager?.loadData(OnboardingKeys.FIRST_PDF_SHARED) == "true"

    /**
     * A cleared or whitespace-only value reads as null rather than an empty id.
     */
    fun peekPendingFirstQuoteClientId(): String? =
        ClientManager.registryManager
            ?.loadData(OnboardingKeys.PENDING_FIRST_QUOTE_CLIENT_ID)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    fun clearPendingFirstQuoteClientId() {
        ClientManager.registryManager
            ?.saveData(OnboardingKeys.PENDING_FIRST_QUOTE_CLIENT_ID, "")
    }

    /**
     * The id can be read only once: a second call returns null until the id is set again.
     */
    fun consumePendingFirstQuoteClientId(): String? {
        val id = peekPendingFirstQuoteClientId() ?: return null
        clearPendingFirstQuoteClientId()
        return id
    }

    fun markMasterPasswordDeferred(deferred: Boolean) {
        // An explicit "false" is written here, unlike the other flags, which are cleared to "".
        ClientManager.registryManager
            ?.saveData(OnboardingKeys.MASTER_PASSWORD_DEFERRED, if (deferred) "true" else "false")
    }

    fun isMasterPasswordDeferred(): Boolean =
        ClientManager.registryManager
            ?.loadData(OnboardingKeys.MASTER_PASSWORD_DEFERRED) == "true"

    /**
     * Persists onboarding rate and payment defaults; empty or blank rates fall back to coded
     * defaults. Returns false when no registry is available.
     */
    fun completeSetup(
        salesTax: String?,
        fedSave: String?,
        seniorDisc: String? = null,
        milDisc: String? = null,
        respDisc: String? = null,
        defaultPaymentTerms: String? = null,
        defaultDownPaymentFraction: String? = null,
    ): Boolean {
        // Without a registry, this returns before writing anything, so isSetupRequired stays true.
        val registry = ClientManager.registryManager ?: return false

        val st = salesTax?.trim().orEmpty()
        // The rate is stored trimmed but not parsed. A null or whitespace-only input becomes
        // "0.0825".
        registry.saveData("RT_SALES_TAX", st.ifEmpty { "0.0825" })

        val fd = fedSave?.trim().orEmpty()
        registry.saveData("RT_FED_SAVE", fd.ifEmpty { "0.25" })

        // Discounts are not trimmed: null or blank becomes "0.0", while " 5 " is stored as is.
        registry.saveData("DS_SENIOR_RATE", seniorDisc?.takeIf { it.isNotBlank() } ?: "0.0")
        registry.saveData("DS_MILITARY_RATE", milDisc?.takeIf { it.isNotBlank() } ?: "0.0")
        registry.saveData("DS_RESPONDER_RATE", respDisc?.takeIf { it.isNotBlank() } ?: "0.0")

        // A null argument leaves any existing stored terms untouched; a blank one stores
        // "DUE_ON_COMPLETION".
        if (defaultPaymentTerms != null) {
            val t = defaultPaymentTerms.trim().ifBlank { "DUE_ON_COMPLETION" }
            registry.saveData("DF_PAY_TERMS", t)
        }
        if (defaultDownPaymentFraction != null) {
            // The fraction is clamped to 0..1 and an unparsable value becomes 0.0, so "1.5" is
            // stored as "1.0", "abc" as "0.0" and "0.3" as "0.3".
            val frac = defaultDownPaymentFraction.toDoubleOrNull()?.coerceIn(0.0, 1.0) ?: 0.0
            registry.saveData("DF_DOWN_PAY", frac.toString())
        }

        // Mark setup as finished in the registry
        registry.saveData("ST_SETUP_FINISHED", "true")
        // The finished marker is written after all defaults, so isSetupRequired turns false only
        // once every value has been saved.
        return true
    }
}
