/*
 * Supplies Android implementations of the platform hooks, and each call builds a new wrapper.
 */
@file:JvmName("PlatformBridgeKt")

package com.solsaza.core

import android.os.Build

/**
 * Uses the numeric SDK level, such as "Android 34".
 */
fun getPlatformName(): String = "Android ${Build.VERSION.SDK_INT}"

fun getPlatformActions(): PlatformActions = AndroidActions()

fun getPlatformContext(): PlatformContext = AndroidContext(AndroidPlatform.context)

fun getPlatformSharing(): PlatformSharing = AndroidSharing(AndroidPlatform.context)
