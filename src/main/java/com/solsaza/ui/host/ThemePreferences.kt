/*
 * Stores the chosen app theme's name under one registry key. It falls back to CARBON_DARK when
 * there is no registry manager or no stored value.
 */
package com.solsaza.ui.host

import com.solsaza.logic.ClientManager
import com.solsaza.ui.AppTheme

object ThemePreferences {
    private const val REGISTRY_KEY = "APP_THEME"

    fun loadThemeName(): String =
        ClientManager.registryManager?.loadData(REGISTRY_KEY) ?: "CARBON_DARK"

    fun saveTheme(theme: AppTheme) {
        ClientManager.registryManager?.saveData(REGISTRY_KEY, theme.name)
    }
}
