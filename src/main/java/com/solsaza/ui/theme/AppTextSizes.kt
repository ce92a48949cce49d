/*
 * Connects the chosen TextSizePreset to Compose: toAppTextScale maps a preset to one of the two
 * AppTextScales tables, and whatever table is provided through LocalAppTextScale is what the
 * AppTextSizes getters read at each call site. Without a provider the getters fall back to the
 * Large table. The getters are composable, so they can only be read during composition, and each
 * returns the value from the nearest provider, so a subtree can override the scale for its own
 * content.
 */
package com.solsaza.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import com.solsaza.logic.TextSizePreset

/** Minimum `sp` for **Large** preset ([AppTextScales.large]). */
const val SolsaZaMinTextSpLarge: Float = 14f

/** Minimum `sp` for **Standard** preset ([AppTextScales.standard]). */
const val SolsaZaMinTextSpStandard: Float = 12f

/**
 * Static local: changing the provided scale recomposes the whole provided subtree rather than
 * tracking individual readers. The default is Large, so text uses the larger sizes when nothing is
 * provided.
 */
val LocalAppTextScale: ProvidableCompositionLocal<AppTextScale> = staticCompositionLocalOf { AppTextScales.large }

/**
 * The when has no else branch, so adding a preset requires a branch here for this expression to
 * compile.
 */
fun TextSizePreset.toAppTextScale(): AppTextScale = when (this) {
    TextSizePreset.LARGE -> AppTextScales.large
    TextSizePreset.STANDARD -> AppTextScales.standard
}

/**
 * Tailles de texte et aliases sémantiques, lus depuis l'échelle courante [LocalAppTextScale].
 */
object AppTextSizes {
    /**
     * ReadOnlyComposable marks these getters as only reading composition locals, letting Compose
     * skip creating a restart group for each call.
     */
    val sm
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.sm

    val md
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.md

    val lg
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.lg

    val xl
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.xl

    val xxl
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.xxl

    val displaySm
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.displaySm

    val displayLg
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.displayLg

    /**
     * Tight line height reuses the xs font size: 15 sp on Large, 13 sp on Standard.
     */
    val lineTight
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.lineTight

    val lineBody
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.lineBody

    val lineSubtitle
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.lineSubtitle

    val lineRelaxed
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.lineRelaxed

    /**
     * Unlike the other line heights, this one is its own field of the scale, not an alias of a
     * font size: 27 sp on Large.
     */
    val lineMultiline
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.lineMultiline

    /**
     * Equals xs; on Standard that is 13 sp, at or above SolsaZaMinTextSpStandard.
     */
    val minReadable
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.minReadable

    val caption
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.caption

    val body
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.body

    val bodyLarge
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.bodyLarge

    val title
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.title

    val headline
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.headline

    /**
     * Section headers, like captions and badges, resolve to xs.
     */
    val sectionHeader
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.sectionHeader

    val formLabel
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.formLabel

    val listPrimary
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.listPrimary

    val listSecondary
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.listSecondary

    val monospaceLabel
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.monospaceLabel

    val dialogTitle
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.dialogTitle

    val dialogBody
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.dialogBody

    val inputValue
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.inputValue

    val inputLabel
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.inputLabel

    val button
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.button

    val searchPlaceholder
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.searchPlaceholder

    val chip
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.chip

    val badge
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.badge

    /** Emphasized action text: the button size. */
    val emphasis
        /**
         * Same value as button, which is sm: 16 sp on Large.
         */
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.button

    /** Tiny status tags; never below the scale's minimum readable size. */
    val xxs
        /**
         * Despite the name, never smaller than xs, because minReadable is xs: 13 sp on Standard.
         */
        @Composable @ReadOnlyComposable
        get() = LocalAppTextScale.current.minReadable

    /** Monospaced small body text (logs, diagnostics). */
    val smallMonoBody: TextStyle
        /**
         * Builds a new TextStyle on each read, using monospaceLabel (xs), so 15 sp on Large; other
         * style attributes keep their TextStyle defaults.
         */
        @Composable @ReadOnlyComposable
        get() = TextStyle(fontFamily = FontFamily.Monospace, fontSize = LocalAppTextScale.current.monospaceLabel)
}
