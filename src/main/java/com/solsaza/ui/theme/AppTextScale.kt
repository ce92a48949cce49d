package com.solsaza.ui.theme

import androidx.compose.ui.unit.TextUnit

/**
 * Semantic type sizes for the app shell. Resolved from [TextSizePreset].
 *
 * Both presets stay at or above [SolsaZaMinTextSpStandard]; [SolsaZaMinTextSpLarge]
 * is the minimum for the user-selected **Large** preset.
 */
data class AppTextScale(
    /** Meta text: captions, section headers, badges, minimum readable labels. */
    val xs: TextUnit,
    /** Body text, buttons, and form labels. */
    val sm: TextUnit,
    /** Large body text and dialog titles. */
    val md: TextUnit,
    /** Titles and search placeholders. */
    val lg: TextUnit,
    /** Headlines. */
    val xl: TextUnit,
    val xxl: TextUnit,
    val displaySm: TextUnit,
    val displayLg: TextUnit,
    /** Line height for multi-line text. */
    val lineMultiline: TextUnit,
) {
    /**
     * Line heights reuse the size steps, so changing xs, md, lg or xl also changes lineTight,
     * lineBody, lineSubtitle or lineRelaxed.
     */
    val lineTight: TextUnit get() = xs
    val lineBody: TextUnit get() = md
    val lineSubtitle: TextUnit get() = lg
    val lineRelaxed: TextUnit get() = xl

    /** Smallest size guaranteed on this scale (same as [xs]). */
    val minReadable: TextUnit get() = xs
    /**
     * Role names are aliases onto the base sizes; changing sm, for example, resizes body, form
     * labels, list primary, input values, dialog body and buttons together.
     */
    val caption: TextUnit get() = xs
    val body: TextUnit get() = sm
    val bodyLarge: TextUnit get() = md
    val title: TextUnit get() = lg
    val headline: TextUnit get() = xl
    val sectionHeader: TextUnit get() = xs
    val formLabel: TextUnit get() = sm
    val listPrimary: TextUnit get() = sm
    val listSecondary: TextUnit get() = xs
    val monospaceLabel: TextUnit get() = xs
    val dialogTitle: TextUnit get() = md
    val dialogBody: TextUnit get() = sm
    val inputValue: TextUnit get() = sm
    val inputLabel: TextUnit get() = xs
    val button: TextUnit get() = sm
    val searchPlaceholder: TextUnit get() = lg
    val chip: TextUnit get() = xs
    val badge: TextUnit get() = xs
}
