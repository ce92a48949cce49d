package com.solsaza.logic.export

import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.logic.ClientManager
import com.solsaza.registry.RegistrySettings

/**
 * Central QuickBooks IIF export gate (P9 tier + RegistrySettings override).
 */
object QuickBooksFeatureGate {

    /** True when the tier has [P9Feature.TAX_CALCULATION]. */
    fun isTierEligible(tier: UserTier = FeatureManager.userTier): Boolean =
        FeatureManager.isFeatureEnabled(P9Feature.TAX_CALCULATION, tier)

    /** Registry kill-switch; null [settings] means the flag is enabled (default). */
    fun isUserEnabled(settings: RegistrySettings? = ClientManager.registryManager?.settings): Boolean =
        settings?.quickBooksExportsEnabled ?: true

    /** True when the QuickBooks tab / export should be visible and honored at runtime. */
    fun isQuickBooksUiVisible(
        tier: UserTier = FeatureManager.userTier,
        settings: RegistrySettings? = ClientManager.registryManager?.settings
    ): Boolean = isTierEligible(tier) && isUserEnabled(settings)

    /**
     * Accountant ZIP packs QuickBooks when the registry flag is on; the tier is not checked here.
     */
    fun includeQuickBooksInAccountantZip(settings: RegistrySettings? = ClientManager.registryManager?.settings): Boolean =
        isUserEnabled(settings)
}
