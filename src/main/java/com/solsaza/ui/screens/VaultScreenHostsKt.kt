/*
 * Supplies Vault screens with their platform hooks through a composition local, falling back to
 * the default instance.
 */
@file:JvmName("VaultScreenHostsKt")

package com.solsaza.ui.screens

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val DefaultVaultScreenHosts = VaultScreenHosts()

/**
 * Being static, replacing the provided value recomposes the whole subtree under the provider.
 */
val LocalVaultScreenHosts: ProvidableCompositionLocal<VaultScreenHosts> =
    staticCompositionLocalOf { DefaultVaultScreenHosts }
