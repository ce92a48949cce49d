/*
 * Reports all three vault capabilities as available on Android, so Identity Vault screen access
 * depends only on plan gating.
 */
@file:JvmName("PlatformCapabilities_androidKt")

package com.solsaza.core

internal fun platformSupportsAssetFileVault(): Boolean = true

internal fun platformSupportsIdentityVaultEncryption(): Boolean = true

internal fun platformSupportsIdentityVaultScreen(): Boolean = true
