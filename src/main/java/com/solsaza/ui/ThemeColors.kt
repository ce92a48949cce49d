package com.solsaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * One theme's palette; ThemeManager.colors returns either carbonDark or steelLight.
 */
data class ThemeColors(
    val background: Color,
    val groupedSurface: Color,
    val surface: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val primary: Color,
    val accent: Color,
    val logoAccent: Color,
    val highlight: Color,
    val success: Color
)

/** Dark carbon palette: light text on near-black surfaces. */
val carbonDark = ThemeColors(
    background = Color(0xFF0E1116),
    groupedSurface = Color(0xFF151A21),
    surface = Color(0xFF1B212A),
    border = Color(0xFF2E3642),
    textPrimary = Color(0xFFE8EBF0),
    textSecondary = Color(0xFF9AA4B2),
    primary = Color(0xFF3B7BFF),
    accent = Color(0xFF22D3EE),
    logoAccent = Color(0xFF1E3A8A),
    highlight = Color(0xFFFACC15),
    success = Color(0xFF22C55E)
)

/** Light steel palette: graphite text on white cards over a cool gray page. */
val steelLight = ThemeColors(
    background = Color(0xFFF1F3F6),
    groupedSurface = Color(0xFFE7EBF0),
    surface = Color(0xFFFFFFFF),
    border = Color(0xFFC9D1DB),
    textPrimary = Color(0xFF1F2937),
    textSecondary = Color(0xFF5B6573),
    primary = Color(0xFF1D4ED8),
    accent = Color(0xFF0E7490),
    logoAccent = Color(0xFF1E3A8A),
    highlight = Color(0xFFA16207),
    success = Color(0xFF15803D)
)

/** Page background. */
val TitaniumBase: Color
    @Composable get() = ThemeManager.colors.background

val GroupedSurface: Color
    @Composable get() = ThemeManager.colors.groupedSurface

/** Card fill. */
val CardElevated: Color
    @Composable get() = ThemeManager.colors.surface

val CardStroke: Color
    @Composable get() = ThemeManager.colors.border

/** Body text. */
val GraphiteText: Color
    @Composable get() = ThemeManager.colors.textPrimary

/** Secondary text. */
val TextDim: Color
    @Composable get() = ThemeManager.colors.textSecondary

/** Brand blue; dimmed in CARBON_DARK by the brightness setting. */
val CobaltPrimary: Color
    @Composable get() = ThemeManager.colors.primary.dimStandardBrandInDarkMode()

val ElectricCyan: Color
    @Composable get() = ThemeManager.colors.accent

val DarkBlue: Color
    @Composable get() = ThemeManager.colors.logoAccent

/** Warnings and attention text. */
val SafetyYellow: Color
    @Composable get() = ThemeManager.colors.highlight

val SuccessGreen: Color
    @Composable get() = ThemeManager.colors.success

val ArcticWhite: Color
    @Composable get() = SolsaZaStandardBrandWhite

/** Destructive actions (delete, overdue); the same in both themes. */
val SafetyRedColor: Color = Color(0xFFEF4444)
