@file:JvmName("SettingsScreenHostsKt")

package com.solsaza.ui.screens

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Default hosts bundle (no-op); override with [LocalSettingsScreenHosts] at runtime. */
val DefaultSettingsScreenHosts: SettingsScreenHosts = SettingsScreenHosts()

/** Composition local for injecting [SettingsScreenHosts]. */
val LocalSettingsScreenHosts: ProvidableCompositionLocal<SettingsScreenHosts> =
    staticCompositionLocalOf { DefaultSettingsScreenHosts }
