package com.solsaza.ui

import androidx.compose.ui.graphics.Color
import kotlin.ranges.coerceIn

/** Preset strengths for [blendTowardBackground] on muted semantic text / disabled icons. */
internal object SemanticMutedText {
    const val FaintRetainFraction = 0.82f
    const val DisabledIconRetainFraction = 0.55f

    /**
     * Linear blend from [background] toward [foreground].
     * @param retainForegroundFraction 0 = fully background, 1 = fully foreground (see [FaintRetainFraction], [DisabledIconRetainFraction]).
     */
    fun blendTowardBackground(
        foreground: Color,
        background: Color,
        retainForegroundFraction: Float
    ): Color {
        // Clamping stops a fraction outside 0..1 from overshooting either color. At 0.82, a
        // foreground red of 0.5 over a background red of 1.0 gives 0.5*0.82 + 1.0*0.18 = 0.59.
        val t = retainForegroundFraction.coerceIn(0f, 1f)
        // Alpha comes from foreground alone; background alpha is ignored.
        return Color(
            red = foreground.red * t + background.red * (1f - t),
            green = foreground.green * t + background.green * (1f - t),
            blue = foreground.blue * t + background.blue * (1f - t),
            alpha = foreground.alpha
        )
    }
}
