/*
 * Builds the app's Material 3 theme from ThemeManager's palette and theme choice and from the text
 * size preset in ProfileManager's profile. SolsaZaTheme reads the preset once per profileRevision.
 * From it, it derives a text scale, published through LocalAppTextScale, and a default Typography
 * with every style raised to a minimum size. It maps the palette onto a light and a dark scheme
 * and uses the dark one only for CARBON_DARK. After each composition it also sets the system bar
 * icon style from whether STEEL_LIGHT is active.
 */
package com.welbelix.solsaza.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.TextSizePreset
import com.solsaza.ui.AppTheme
import com.solsaza.ui.ThemeManager
import com.solsaza.ui.dimStandardBrandInDarkMode
import com.solsaza.ui.theme.LocalAppTextScale
import com.solsaza.ui.theme.toAppTextScale

/**
 * Raises a style's font size to at least minSp: with a 12sp floor, 11sp becomes 12sp and 16sp
 * stays. Sizes not in sp, such as unspecified or em, are returned unchanged because they can't be
 * compared with sp.
 */
private fun TextStyle.withMinimumSp(minSp: Float): TextStyle {
    val baseSp = fontSize.takeIf { it.isSp }?.value ?: return this
    if (baseSp >= minSp) return this
    return copy(fontSize = minSp.sp)
}

/**
 * Builds a new Typography from floored copies of the fifteen roles listed here.
 */
private fun Typography.withMinimumSp(minSp: Float): Typography = Typography(
    displayLarge = displayLarge.withMinimumSp(minSp),
    displayMedium = displayMedium.withMinimumSp(minSp),
    displaySmall = displaySmall.withMinimumSp(minSp),
    headlineLarge = headlineLarge.withMinimumSp(minSp),
    headlineMedium = headlineMedium.withMinimumSp(minSp),
    headlineSmall = headlineSmall.withMinimumSp(minSp),
    titleLarge = titleLarge.withMinimumSp(minSp),
    titleMedium = titleMedium.withMinimumSp(minSp),
    titleSmall = titleSmall.withMinimumSp(minSp),
    bodyLarge = bodyLarge.withMinimumSp(minSp),
    bodyMedium = bodyMedium.withMinimumSp(minSp),
    bodySmall = bodySmall.withMinimumSp(minSp),
    labelLarge = labelLarge.withMinimumSp(minSp),
    labelMedium = labelMedium.withMinimumSp(minSp),
    labelSmall = labelSmall.withMinimumSp(minSp),
)

@Composable
fun SolsaZaTheme(
    profileRevision: Int = 0,
    content: @Composable () -> Unit
) {
    val colors = ThemeManager.colors
    // Keyed on profileRevision, so the preset is reread only when the revision changes. A profile
    // change without a revision bump keeps the old preset.
    val textPreset = remember(profileRevision) { ProfileManager.profile.textSizePreset }
    val appTextScale = remember(profileRevision) { textPreset.toAppTextScale() }
    // STANDARD gets a 12sp floor and every other preset gets 14sp.
    val minimumDisplaySp = if (textPreset == TextSizePreset.STANDARD) 12f else 14f
    // The typography is rebuilt only when the floor changes, that is, on moving between STANDARD
    // and any other preset.
    val typography = remember(minimumDisplaySp) { Typography().withMinimumSp(minimumDisplaySp) }
    val isSteelLight = ThemeManager.currentTheme == AppTheme.STEEL_LIGHT

    val context = LocalContext.current

    // Dark system bar icons only on the light theme.
    SideEffect {
        // If the context is not an Activity, the system bars are left untouched.
        val activity = context as? Activity
        val window = activity?.window
        if (window != null) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            // True requests dark icons for light bars, and every other theme gets light icons.
            controller.isAppearanceLightStatusBars = isSteelLight
            controller.isAppearanceLightNavigationBars = isSteelLight
        }
    }

    // Both schemes map the same palette. The dark one also dims tertiary and the text colors used
    // on background and surface.
    val lightScheme = lightColorScheme(
        primary = colors.primary.dimStandardBrandInDarkMode(),
        onPrimary = Color.White.dimStandardBrandInDarkMode(),
        primaryContainer = colors.primary.dimStandardBrandInDarkMode(),
        onPrimaryContainer = Color.White.dimStandardBrandInDarkMode(),
        secondary = colors.accent,
        tertiary = colors.highlight,
        background = colors.background,
        onBackground = colors.textPrimary,
        surface = colors.surface,
        onSurface = colors.textPrimary,
        surfaceVariant = colors.groupedSurface,
        onSurfaceVariant = colors.textSecondary
    )

    val darkScheme = darkColorScheme(
        primary = colors.primary.dimStandardBrandInDarkMode(),
        onPrimary = Color.White.dimStandardBrandInDarkMode(),
        primaryContainer = colors.primary.dimStandardBrandInDarkMode(),
        onPrimaryContainer = Color.White.dimStandardBrandInDarkMode(),
        secondary = colors.accent,
        tertiary = colors.highlight.dimStandardBrandInDarkMode(),
        background = colors.background,
        onBackground = colors.textPrimary.dimStandardBrandInDarkMode(),
        surface = colors.surface,
        onSurface = colors.textPrimary.dimStandardBrandInDarkMode(),
        surfaceVariant = colors.groupedSurface,
        onSurfaceVariant = colors.textSecondary
    )

    // Content sees the text scale and the chosen scheme together: darkScheme for CARBON_DARK,
    // lightScheme for every other theme.
    CompositionLocalProvider(LocalAppTextScale provides appTextScale) {
        MaterialTheme(
            colorScheme = if (ThemeManager.currentTheme == AppTheme.CARBON_DARK) darkScheme else lightScheme,
            typography = typography,
            content = content
        )
    }
}
