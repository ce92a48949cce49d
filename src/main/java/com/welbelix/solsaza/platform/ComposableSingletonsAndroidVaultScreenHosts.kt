package com.welbelix.solsaza.platform

import androidx.compose.runtime.Composable

/** Applies the secure-window flag while the vault screen is shown. */
internal val `vaultSecureWindowEffectAndroid` = @Composable { com.welbelix.solsaza.ui.security.SecureWindowEffect() }
