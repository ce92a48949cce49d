package com.solsaza.logic

import com.solsaza.logic.onboarding.OnboardingManager

/**
 * Factory reset: wipes core registry (including onboarding flags), then flags
 * that a guided setup is required.
 */
object FactoryResetLogic {

    const val REQUIRES_GUIDED_SETUP_KEY = "ST_FACTORY_RESET_GUIDED_SETUP"

    fun markRequiresGuidedSetupAfterReset() {
        ClientManager.registryManager?.saveData(REQUIRES_GUIDED_SETUP_KEY, "true")
    }

    fun clearRequiresGuidedSetupAfterReset() {
        // Saving an empty string turns the flag off, because only the exact value "true" counts as
        // set.
        ClientManager.registryManager?.saveData(REQUIRES_GUIDED_SETUP_KEY, "")
    }

    fun requiresGuidedSetupAfterReset(): Boolean =
        ClientManager.registryManager?.loadData(REQUIRES_GUIDED_SETUP_KEY) == "true"

    /**
     * Wipes business registry on disk and in memory. After a successful wipe, sets the
     * guided-setup flag.
     *
     * @return false when no registry manager is available.
     */
    fun wipeCoreRegistry(): Boolean {
        // Without a registry manager, nothing is wiped and the flag is not set.
        val registryManager = ClientManager.registryManager ?: return false
        // Writes out queued saves first, so they cannot land after the wipe.
        registryManager.fileRegistry.flushPendingSaves()
        registryManager.performEmergencyWipe()
        ClientManager.clearRegistry()
        ProfileManager.reloadFromRegistry()
        QuoteScheduleUndoHandoff.clear()
        ProvisioningManager.clearAppProvisioned()
        // Set after the wipe, because the wipe would otherwise erase it.
        markRequiresGuidedSetupAfterReset()
        clearOnboardingHandoffFlags(registryManager)
        // Flushes again so the flag and the cleared keys reach disk.
        registryManager.fileRegistry.flushPendingSaves()
        return true
    }

    private fun clearOnboardingHandoffFlags(registryManager: RegistryManager) {
        val onboarding = OnboardingManager()
        onboarding.clearPendingFirstQuoteClientId()
        onboarding.clearPreferFullDashboardLanding()
        onboarding.clearFirstRunNavigationFlags()
        registryManager.saveData("ST_SETUP_FINISHED", "")
        registryManager.saveData("ST_MASTER_PASSWORD_DEFERRED", "")
        registryManager.saveData("ST_FIRST_PDF_SHARED", "")
    }
}
