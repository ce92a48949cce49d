package com.solsaza.ui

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
