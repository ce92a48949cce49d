package com.welbelix.solsaza.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing steps of the dashboard layout. */
object NivoSpacing {
    val Sm: Dp = 8.dp
}
