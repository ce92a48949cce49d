package com.solsaza.ui.screens

import androidx.compose.runtime.Composable
import com.solsaza.logic.BiometricGateIssue
import com.solsaza.logic.SecurityEngine

/**
 * Ponte strutturale verso la shell piattaforma per la UI condivisa dei Vault.
 */
data class VaultScreenHosts(
    val secureWindow: @Composable () -> Unit = {},
    val isLandscape: () -> Boolean = { false },
    val canUseDeviceBiometric: Boolean = false,
    val biometricGateIssue: BiometricGateIssue? = BiometricGateIssue.UNKNOWN,
    val biometricUnlock: ((Boolean) -> Unit) -> Unit = { onResult -> onResult(false) },
    val createSecurityEngine: () -> SecurityEngine = { SecurityEngine() },
)
