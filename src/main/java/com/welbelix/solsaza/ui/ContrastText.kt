/*
 * Picks a readable text color by computing a color's relative luminance from its sRGB channels and
 * comparing it with a 0.45 threshold. contrastTextOnBackground returns graphite ink on light
 * backgrounds and brand white otherwise. readableForegroundOnSurface swaps a light foreground to
 * graphite only when the surface is also light, and uses cardElevated as the surface when none is
 * given.
 */
package com.welbelix.solsaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.solsaza.ui.solsaZaStandardBrandWhite
import kotlin.math.pow

/**
 * Linearizes one gamma-encoded channel in 0..1 using the sRGB transfer curve.
 */
private fun srgbToLinear(c: Float): Float =
    if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).pow(2.4f)

private fun relativeLuminance(color: Color): Float {
    val r = srgbToLinear(color.red)
    val g = srgbToLinear(color.green)
    val b = srgbToLinear(color.blue)
    return 0.2126f * r + 0.7152f * g + 0.0722f * b
}

private fun isLightBackground(color: Color): Boolean = relativeLuminance(color) > 0.45f

@Composable
fun contrastTextOnBackground(backgroundColor: Color): Color =
    if (isLightBackground(backgroundColor)) graphiteText else solsaZaStandardBrandWhite

@Composable
fun readableForegroundOnSurface(intendedForeground: Color): Color =
    readableForegroundOnSurface(intendedForeground, cardElevated)

/** Keeps [intendedForeground] unless both it and [surface] are light; then graphite ink is used. */
@Composable
fun readableForegroundOnSurface(intendedForeground: Color, surface: Color): Color {
    if (!isLightBackground(surface)) return intendedForeground
    return if (isLightBackground(intendedForeground)) graphiteText else intendedForeground
}
