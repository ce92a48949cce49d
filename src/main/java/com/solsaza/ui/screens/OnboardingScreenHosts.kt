package com.solsaza.ui.screens

import androidx.compose.runtime.Composable

/**
 * Every default is inert: toasts and back handling do nothing, biometric unlock reports false at
 * once, and the device biometric gate counts as unavailable.
 */
data class OnboardingScreenHosts(
    val showToast: (String) -> Unit = {},
    val systemBackHandler: @Composable (enabled: Boolean, onBack: () -> Unit) -> Unit = { _, _ -> },
    val biometricUnlock: ((Boolean) -> Unit) -> Unit = { onResult -> onResult(false) },
    val canUseDeviceBiometric: Boolean = false,
    /** Optional explanation of why the device biometric gate is unavailable. */
    val biometricGateIssueExplanation: String? = null,
    /** Composable that secures the window hosting the onboarding surface. */
    val secureWindow: @Composable () -> Unit = {},
    /** Optional development values used to prefill onboarding. */
    val devOnboardingPrefill: DevOnboardingPrefillValues? = null,
    /** Hook run after onboarding finishes. */
    val runAfterOnboardingComplete: suspend () -> Unit = {},
)
