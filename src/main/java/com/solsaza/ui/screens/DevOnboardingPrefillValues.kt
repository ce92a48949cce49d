package com.solsaza.ui.screens

/** Onboarding prefill values; every field defaults to blank. */
data class DevOnboardingPrefillValues(
    val businessName: String = "",
    val ownerName: String = "",
    val phoneNanp: String = "",
    val email: String = "",
    val masterPassword: String = "",
)
