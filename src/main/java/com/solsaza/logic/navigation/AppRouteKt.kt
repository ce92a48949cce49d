@file:JvmName("AppRouteKt")

package com.solsaza.logic.navigation

/**
 * True for the Settings data-management sub-menu and for [AppRoute.DataManager].
 */
fun AppRoute.isPremiumTestBackupOnlyEligible(): Boolean = when (this) {
    is AppRoute.Settings -> initialSubMenu == "DATA_MANAGEMENT"
    is AppRoute.DataManager -> true
    else -> false
}
