package com.solsaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlin.math.pow

/**
 * sRGB transfer curve: linear below 0.04045, otherwise a 2.4 power.
 */
private fun srgbToLinear(c: Float): Float = if (c <= 0.04045f) {
    c / 12.92f
} else {
    ((c + 0.055f) / 1.055f).pow(2.4f)
}

private fun relativeLuminance(color: Color): Float {
    val r = srgbToLinear(color.red)
    val g = srgbToLinear(color.green)
    val b = srgbToLinear(color.blue)
    // The weights sum to 1, so white yields 1; grey 0.5 yields about 0.21, under 0.45, and so gets
    // white text.
    return 0.2126f * r + 0.7152f * g + 0.0722f * b
}

/** True when [color] is visually light (use graphite labels on it). */
private fun isLightBackground(color: Color): Boolean =
    relativeLuminance(color) > 0.45f

/**
 * Picks text that stays readable on [backgroundColor].
 */
@Composable
fun contrastTextOnBackground(backgroundColor: Color): Color =
    if (isLightBackground(backgroundColor)) graphiteText else solsaZaStandardBrandWhite
