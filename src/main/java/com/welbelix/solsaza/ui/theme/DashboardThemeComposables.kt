package com.welbelix.solsaza.ui.theme

import androidx.compose.runtime.Composable

/**
 * Composable slots that render the graphic Nivo78 OPS logo via [DashboardSolsaZaGraphicLogo].
 */
object DashboardThemeComposables {
    /**
     * Both slots render the same logo and differ only in name.
     */
    internal val graphicLogoA: @Composable () -> Unit = {
        DashboardSolsaZaGraphicLogo()
    }

    internal val graphicLogoB: @Composable () -> Unit = {
        DashboardSolsaZaGraphicLogo()
    }
}
