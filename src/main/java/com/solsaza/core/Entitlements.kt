package com.solsaza.core

/**
 * Entitlement authority: feature gating and limits per [UserTier].
 *
 * Use [isFeatureEnabled] / optional [getFeatureLimit]; [basicOnlyEdition] locks the app to Basic.
 */
interface Entitlements {
    /**
     * The tier default is read from userTier at each call, not captured once.
     */
    fun isFeatureEnabled(feature: P9Feature, tier: UserTier = userTier): Boolean

    fun getFeatureLimit(feature: P9Feature, tier: UserTier = userTier): Int

    /** Whether only the Basic tier may be active. */
    val basicOnlyEdition: Boolean

    val userTier: UserTier
}

/** Short display name for the tier. */
fun UserTier.displayLabel(): String = when (this) {
    UserTier.BASIC -> "Basic"
    UserTier.PROFESSIONAL -> "Pro"
    UserTier.PREMIUM -> "Premium"
}
