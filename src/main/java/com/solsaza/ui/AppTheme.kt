package com.solsaza.ui

/** Paletas operativas de la app. */
enum class AppTheme {
    /**
     * Applied as MODE_NIGHT_YES by applyAppThemeNightMode; STEEL_LIGHT maps to MODE_NIGHT_NO.
     */
    CARBON_DARK,
    STEEL_LIGHT,
}
