package com.solsaza.core

/**
 * Singleton entitlement gate — forwards to [TierCatalog] table truth.
 *
 * While [basicOnlyEdition] is set, tiers other than Basic are ignored.
 */
object FeatureManager : MutableEntitlements {
    override var basicOnlyEdition: Boolean = false

    private var currentUserTier: UserTier = UserTier.BASIC

    override fun setUserTier(tier: UserTier) {
        // While basicOnlyEdition is set, non-Basic tiers are dropped silently, with no error.
        if (basicOnlyEdition && tier != UserTier.BASIC) return
        currentUserTier = tier
    }

    override val userTier: UserTier
        get() = currentUserTier

    /**
     * The tier argument goes straight to TierCatalog; basicOnlyEdition gates only setUserTier.
     */
    override fun isFeatureEnabled(feature: P9Feature, tier: UserTier): Boolean =
        TierCatalog.isFeatureUnlocked(feature, tier)

    override fun getFeatureLimit(feature: P9Feature, tier: UserTier): Int =
        TierCatalog.resourceLimit(feature, tier)
}
