@file:JvmName("ScheduleScreenHostsKt")

package com.solsaza.ui.screens

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Default hosts bundle (no-op); override with [LocalScheduleScreenHosts] at runtime. */
val DefaultScheduleScreenHosts: ScheduleScreenHosts = ScheduleScreenHosts(
    platformContext = Unit
)

/** Composition local for injecting schedule-screen hosts. */
val LocalScheduleScreenHosts: ProvidableCompositionLocal<ScheduleScreenHosts> =
    staticCompositionLocalOf { DefaultScheduleScreenHosts }
