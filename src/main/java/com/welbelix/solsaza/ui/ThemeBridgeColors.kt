/*
 * Gives the data screens role names and lower-case aliases for the shared theme tokens, so one
 * token can be read under several names. Most of these are @Composable getters that read the token
 * during composition. The two red values are plain vals, set once when the object is initialized.
 */
package com.welbelix.solsaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Role names for the shared palette, used by the data screens. */
object ThemeBridgeColors {
    val InputSurface: Color
        @Composable get() = GroupedSurface

    val InputBorder: Color
        @Composable get() = CardStroke

    val SurfaceWhite: Color
        @Composable get() = CardElevated

    val GraphiteText: Color
        /**
         * Fully qualified to reach the top-level token; the bare name inside this object would
         * refer to this property itself.
         */
        @Composable get() = com.welbelix.solsaza.ui.GraphiteText

    val SilverMuted: Color
        @Composable get() = TextDim

    val DarkBlue: Color
        /**
         * Qualified for the same reason: the property shares the top-level token's name.
         */
        @Composable get() = com.welbelix.solsaza.ui.DarkBlue

    val GreenSuccess: Color
        @Composable get() = SuccessGreen

    /**
     * This value is not a composable getter, so it is read once and stays fixed after that.
     */
    val RedOverdue: Color = com.solsaza.ui.SafetyRedColor

    /**
     * The same red at 15% alpha, for a badge background.
     */
    val DangerBadgeContainer: Color = com.solsaza.ui.SafetyRedColor.copy(alpha = 0.15f)
}

// Lower-case names of the ThemeBridge.kt tokens, as the screens read them.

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

/**
 * This returns the same token as graphiteText.
 */
val textPrimary: Color
    @Composable get() = GraphiteText

val textDim: Color
    @Composable get() = TextDim

val cobaltPrimary: Color
    @Composable get() = CobaltPrimary

val electricCyan: Color
    @Composable get() = ElectricCyan

val safetyYellow: Color
    @Composable get() = SafetyYellow

/** Money and count figures in lists. */
val StatGreen: Color
    @Composable get() = SuccessGreen
