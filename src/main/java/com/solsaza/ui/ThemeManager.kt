/*
 * Holds the current theme and dark brand-blue brightness as Compose state, so composables reading
 * them recompose on change. initialize restores the saved theme, then the profile brightness;
 * setTheme and applyDarkBrandBlueBrightnessPercent update state first, then persist.
 */
package com.solsaza.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.solsaza.logic.ProfileManager
import com.solsaza.ui.host.ThemePreferences

object ThemeManager {
    var currentTheme by mutableStateOf(AppTheme.CARBON_DARK)

    /** 50–130 ; 75 par défaut. */
    var darkBrandBlueBrightnessPercent by mutableStateOf(75)

    /**
     * Only CARBON_DARK maps to carbonDark; every other theme gets steelLight.
     */
    val colors: ThemeColors
        @Composable @ReadOnlyComposable
        get() = if (currentTheme == AppTheme.CARBON_DARK) carbonDark else steelLight

    fun initialize() {
        val saved = ThemePreferences.loadThemeName()
        // valueOf throws for any saved name matching no AppTheme constant, so the catch falls back
        // to CARBON_DARK.
        val theme = try {
            AppTheme.valueOf(saved)
        } catch (e: Exception) {
            AppTheme.CARBON_DARK
        }
        currentTheme = theme
        syncAppearanceFromProfile()
        // A night-mode failure is discarded, leaving the in-memory theme set.
        runCatching { applyAppThemeNightMode(currentTheme) }
    }

    /** Reprend la luminosité enregistrée dans le profil, bornée à 50–130. */
    fun syncAppearanceFromProfile() {
        darkBrandBlueBrightnessPercent =
            (ProfileManager.profile.darkBrandBlueBrightnessPercent)
                .coerceIn(50, 130)
    }

    fun setTheme(theme: AppTheme) {
        currentTheme = theme
        ThemePreferences.saveTheme(theme)
        runCatching { applyAppThemeNightMode(theme) }
    }

    fun applyDarkBrandBlueBrightnessPercent(percent: Int) {
        // Clamped before saving, e.g. 200 becomes 130.
        val clamped =
            percent.coerceIn(50, 130)
        darkBrandBlueBrightnessPercent = clamped
        ProfileManager.saveProfile(
            ProfileManager.profile.copy(darkBrandBlueBrightnessPercent = clamped),
        )
    }
}
