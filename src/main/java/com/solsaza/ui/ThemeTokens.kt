package com.solsaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Lower-case names of the palette tokens in ThemeColors.kt, as the screens read them.

val titaniumBase: Color
    @Composable get() = TitaniumBase

val groupedSurface: Color
    @Composable get() = GroupedSurface

val cardElevated: Color
    @Composable get() = CardElevated

val cardStroke: Color
    @Composable get() = CardStroke

val graphiteText: Color
    @Composable get() = GraphiteText

val textDim: Color
    @Composable get() = TextDim

val cobaltPrimary: Color
    @Composable get() = CobaltPrimary

val electricCyan: Color
    @Composable get() = ElectricCyan

val safetyYellow: Color
    @Composable get() = SafetyYellow

val successGreen: Color
    @Composable get() = SuccessGreen

val textDisabled: Color
    @Composable get() = TextDisabled

val solsaZaStandardBrandWhite: Color
    @Composable get() = SolsaZaStandardBrandWhite

/** Classic Blue call-to-action fill, dimmed in CARBON_DARK like the other brand colors. */
val solsaZaClassicActionBlue: Color
    @Composable get() = Color(0xFF0F4C81).dimStandardBrandInDarkMode()
