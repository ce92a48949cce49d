package com.welbelix.solsaza

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.welbelix.solsaza.ui.CobaltPrimary
import com.welbelix.solsaza.ui.TextDim

/** Names in a client row. */
val SteelBlue: Color
    @Composable get() = CobaltPrimary

/** Muted icons. */
val IosInkDim: Color
    @Composable get() = TextDim
