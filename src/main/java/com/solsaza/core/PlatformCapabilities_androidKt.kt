@file:JvmName("PlatformCapabilities_androidKt")

package com.solsaza.core

/**
 * Android reports all three capabilities as supported.
 */
internal actual fun platformSupportsAssetFileVault(): Boolean = true

internal actual fun platformSupportsIdentityVaultEncryption(): Boolean = true

internal actual fun platformSupportsIdentityVaultScreen(): Boolean = true
