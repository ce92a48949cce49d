/*
 * Supplies one shared default QuoteEditorScreenHosts as the composition-local fallback for quote
 * editor screens.
 */
@file:JvmName("QuoteEditorScreenHostsKt")

package com.solsaza.ui.screens

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val DefaultQuoteEditorScreenHosts = QuoteEditorScreenHosts()

/**
 * Static local: providing a different value recomposes the whole provided subtree.
 */
val LocalQuoteEditorScreenHosts: ProvidableCompositionLocal<QuoteEditorScreenHosts> =
    staticCompositionLocalOf { DefaultQuoteEditorScreenHosts }
