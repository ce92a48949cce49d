/*
 * Exposes colors from com.solsaza.ui in this package as @Composable getter properties, so ui code
 * here can use them without importing that package. Each getter reads the source value on every
 * access instead of holding its own copy, and because the getters are @Composable they can be read
 * only during composition.
 */
package com.welbelix.solsaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val TitaniumBase: Color
    @Composable get() = com.solsaza.ui.TitaniumBase

val GroupedSurface: Color
    @Composable get() = com.solsaza.ui.GroupedSurface

val CardElevated: Color
    @Composable get() = com.solsaza.ui.CardElevated

val CardStroke: Color
    @Composable get() = com.solsaza.ui.CardStroke

val GraphiteText: Color
    @Composable get() = com.solsaza.ui.GraphiteText

val TextDim: Color
    @Composable get() = com.solsaza.ui.TextDim

val CobaltPrimary: Color
    @Composable get() = com.solsaza.ui.CobaltPrimary

val ElectricCyan: Color
    @Composable get() = com.solsaza.ui.ElectricCyan

val DarkBlue: Color
    @Composable get() = com.solsaza.ui.DarkBlue

val SafetyYellow: Color
    @Composable get() = com.solsaza.ui.SafetyYellow

val SuccessGreen: Color
    @Composable get() = com.solsaza.ui.SuccessGreen

val ArcticWhite: Color
    @Composable get() = com.solsaza.ui.ArcticWhite
