@file:JvmName("SemanticMutedTextKt")

package com.solsaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * "Faint" text is derived from the theme's textSecondary blended toward background,
 * so muted copy is not authored as a separate gray.
 */
val TextFaint: Color
    /**
     * Recomputed on every read, not cached, so it follows whatever ThemeManager.colors holds at
     * the time.
     */
    @Composable @ReadOnlyComposable get() =
        SemanticMutedText.blendTowardBackground(
            foreground = ThemeManager.colors.textSecondary,
            background = ThemeManager.colors.background,
            retainForegroundFraction = SemanticMutedText.FaintRetainFraction
        )

/** Muted control chrome (e.g. disabled icons) derived from the same textSecondary base. */
val TextDisabled: Color
    /**
     * 0.55 keeps less foreground than Faint's 0.82, so disabled icons sit nearer the background
     * than faint text.
     */
    @Composable @ReadOnlyComposable get() =
        SemanticMutedText.blendTowardBackground(
            foreground = ThemeManager.colors.textSecondary,
            background = ThemeManager.colors.background,
            retainForegroundFraction = SemanticMutedText.DisabledIconRetainFraction
        )
