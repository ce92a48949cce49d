@file:JvmName("PlatformCapabilitiesKt")

package com.solsaza.core

/** Combines plan gating with host-platform readiness for the Identity Vault UI. */
fun identityVaultScreenAvailable(tier: UserTier): Boolean {
    val plan = EntitlementsHolder.get().isFeatureEnabled(P9Feature.IDENTITY_VAULT, tier)
    // The plan check always runs. Both plan and platform must allow the screen.
    return plan && PlatformCapabilities.supportsIdentityVaultScreen
}
