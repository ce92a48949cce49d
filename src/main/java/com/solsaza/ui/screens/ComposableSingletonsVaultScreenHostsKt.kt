/*
 * Holds a single composable lambda whose body is empty, so invoking it draws nothing.
 */
package com.solsaza.ui.screens

import androidx.compose.runtime.Composable

/**
 * Empty composable content.
 */
internal object ComposableSingletonsVaultScreenHostsKt {
    @JvmField
    val lambda846063270: @Composable () -> Unit = {}
}
