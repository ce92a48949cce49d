package com.solsaza.ui.screens

import androidx.compose.runtime.MutableState
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.onboarding.OnboardingManager
import com.solsaza.logic.onboarding.QuickClientDraft

/** Runs first-run provisioning with an empty client draft. */
internal suspend fun provisionEmptyClient(
    manager: OnboardingManager,
    emptyClient: QuickClientDraft,
    hosts: OnboardingScreenHosts,
    firstClientPhoneField: MutableState<InputFieldState>,
): Boolean = runFirstRunProvisioning(
    hosts = hosts,
    firstClientPhoneField = firstClientPhoneField,
    manager = manager,
    quickClientDraft = emptyClient,
    saveStarterBridge = false,
)
