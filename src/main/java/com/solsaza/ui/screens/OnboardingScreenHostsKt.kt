/*
 * Exposes one shared all-defaults onboarding host set as the composition local's fallback, used
 * wherever no caller provides its own.
 */
@file:JvmName("OnboardingScreenHostsKt")

package com.solsaza.ui.screens

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val DefaultOnboardingScreenHosts: OnboardingScreenHosts = OnboardingScreenHosts()

/**
 * Static local, so providing a different value recomposes the whole provided subtree instead of
 * tracking individual readers.
 */
val LocalOnboardingScreenHosts: ProvidableCompositionLocal<OnboardingScreenHosts> =
    staticCompositionLocalOf { DefaultOnboardingScreenHosts }
