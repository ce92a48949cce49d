@file:JvmName("PlatformEnvironmentKt")

package com.solsaza.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Central access to platform-specific behavior.
 * Must be provided by the platform root (MainActivity / iOS host).
 */
val LocalEnv: ProvidableCompositionLocal<PlatformEnvironment> = staticCompositionLocalOf<PlatformEnvironment> { 
    // Reading LocalEnv with no provider above throws here at composition. As a static local, a new
    // provided value recomposes the whole provided subtree.
    error("PlatformEnvironment not provided! Ensure the platform root (MainActivity / iOS host) wraps content with CompositionLocalProvider(LocalEnv provides …).") 
}
