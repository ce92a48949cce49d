package com.solsaza.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.solsaza.logic.TextSizePreset

/** Minimum `sp` for **Large** preset ([AppTextScales.large]). */
const val SolsaZaMinTextSpLarge: Float = 14f

/** Minimum `sp` for **Standard** preset ([AppTextScales.standard]). */
const val SolsaZaMinTextSpStandard: Float = 12f

/**
 * Without a provider, the fallback is the Large scale, not Standard.
 */
val LocalAppTextScale: ProvidableCompositionLocal<AppTextScale> = staticCompositionLocalOf { AppTextScales.large }

/**
 * With no else branch, a new preset must be mapped here before this compiles.
 */
fun TextSizePreset.toAppTextScale(): AppTextScale = when (this) {
    TextSizePreset.LARGE -> AppTextScales.large
    TextSizePreset.STANDARD -> AppTextScales.standard
}
