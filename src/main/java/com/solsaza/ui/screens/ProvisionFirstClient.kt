package com.solsaza.ui.screens

import androidx.compose.runtime.MutableState
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.onboarding.OnboardingManager
import com.solsaza.logic.onboarding.QuickClientDraft

/** Runs first-run provisioning with the entered first-client draft. */
internal suspend fun provisionFirstClient(
    manager: OnboardingManager,
    firstClientDraft: QuickClientDraft,
    hosts: OnboardingScreenHosts,
    firstClientPhoneField: MutableState<InputFieldState>,
): Boolean = runFirstRunProvisioning(
    hosts = hosts,
    firstClientPhoneField = firstClientPhoneField,
    manager = manager,
    quickClientDraft = firstClientDraft,
    saveStarterBridge = true,
)
