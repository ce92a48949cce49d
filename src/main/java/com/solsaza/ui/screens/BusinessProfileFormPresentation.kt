package com.solsaza.ui.screens

/**
 * Identifies which screen the shared profile form is shown on.
 */
internal enum class BusinessProfileFormPresentation {
    /** Business profile in settings. */
    SettingsProfile,

    /** Identity step of onboarding. */
    OnboardingIdentityStep,
}
