@file:JvmName("ThemeColorAdjustKt")

package com.solsaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

const val DARK_BRAND_BLUE_BRIGHTNESS_MIN = 50
const val DARK_BRAND_BLUE_BRIGHTNESS_MAX = 130
const val DEFAULT_DARK_BRAND_BLUE_BRIGHTNESS_PERCENT = 75

/** Dark carbon brand blue only — 50–130 % of standard brightness. */
fun darkBrandBlueBrightnessMultiplier(): Float {
    // The stored percent is clamped to 50..130, giving a multiplier of 0.5..1.3. The default of 75
    // gives 0.75.
    val pct = ThemeManager.darkBrandBlueBrightnessPercent.coerceIn(
        DARK_BRAND_BLUE_BRIGHTNESS_MIN,
        DARK_BRAND_BLUE_BRIGHTNESS_MAX
    )
    return pct / 100f
}

/**
 * Brightness-only scaling for standard brand colors in the dark carbon theme.
 */
fun Color.dimStandardBrandInDarkMode(): Color {
    // Every theme but CARBON_DARK gets the receiver back unchanged.
    if (ThemeManager.currentTheme != AppTheme.CARBON_DARK) return this
    val f = darkBrandBlueBrightnessMultiplier()
    // A multiplier above 1 can push channels past 1. At 130 %, white gives 1.3 and is clamped to
    // 1.0. Alpha is never scaled.
    return Color(
        red = (red * f).coerceIn(0f, 1f),
        green = (green * f).coerceIn(0f, 1f),
        blue = (blue * f).coerceIn(0f, 1f),
        alpha = alpha
    )
}

val SolsaZaStandardBrandWhite: Color
    /**
     * In CARBON_DARK at the default 75 %, this is a gray of 0.75 per channel.
     */
    @Composable get() = Color.White.dimStandardBrandInDarkMode()

/**
 * Optional dimming filter for PNG logos in the dark carbon theme.
 * Returns `null` when the raw asset can be shown untouched.
 */
fun standardBrandLogoColorFilter(): ColorFilter? {
    if (ThemeManager.currentTheme != AppTheme.CARBON_DARK) return null
    // Capped at 1, so the logo filter only dims, even when brand colors are brightened up to 1.3.
    val scale = darkBrandBlueBrightnessMultiplier().coerceAtMost(1f)
    val m = ColorMatrix(
        floatArrayOf(
            scale, 0f, 0f, 0f, 0f,
            0f, scale, 0f, 0f, 0f,
            0f, 0f, scale, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
    )
    return ColorFilter.colorMatrix(m)
}
