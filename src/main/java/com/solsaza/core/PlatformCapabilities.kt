package com.solsaza.core

/**
 * Coarse platform feature flags.
 */
object PlatformCapabilities {

    /** Whether the asset file vault has a storage backend on this platform. */
    val supportsAssetFileVault: Boolean
        get() = platformSupportsAssetFileVault()

    /** Whether the identity vault encrypts its contents on this platform. */
    val supportsIdentityVaultEncryption: Boolean
        get() = platformSupportsIdentityVaultEncryption()

    /** Whether the Identity Vault screen is exposed in navigation (host OS support). */
    val supportsIdentityVaultScreen: Boolean
        get() = platformSupportsIdentityVaultScreen()
}
