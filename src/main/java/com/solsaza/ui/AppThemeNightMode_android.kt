/*
 * Holds one bound activity so a theme choice can set its local night mode. Theme calls made while
 * no host is bound do nothing.
 */
package com.solsaza.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

private var localNightModeHost: AppCompatActivity? = null

/**
 * Conecta [AppCompatDelegate.setLocalNightMode] con el [AppCompatActivity] (MainActivity).
 */
fun bindAppThemeNightModeHost(activity: AppCompatActivity) {
    localNightModeHost = activity
}

fun clearAppThemeNightModeHost(activity: AppCompatActivity) {
    // The identity check keeps a newer activity's binding when an older activity is cleared later.
    if (localNightModeHost === activity) {
        localNightModeHost = null
    }
}

fun applyAppThemeNightMode(theme: AppTheme) {
    (localNightModeHost ?: return).delegate.localNightMode = when (theme) {
        AppTheme.CARBON_DARK -> AppCompatDelegate.MODE_NIGHT_YES
        AppTheme.STEEL_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
    }
}
