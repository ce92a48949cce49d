/*
 * Flags routes that land in the data management area, either through Settings or DataManager.
 */
@file:JvmName("AppRouteKt")

package com.solsaza.ui.navigation

/**
 * Settings matches only when initialSubMenu is exactly "DATA_MANAGEMENT", so the default
 * Settings() with null gives false; IdentityVault also gives false, even though its default
 * exitRoute qualifies.
 */
fun AppRoute.isPremiumTestBackupOnlyEligible(): Boolean =
    when (this) {
        is AppRoute.Settings -> initialSubMenu == "DATA_MANAGEMENT"
        is AppRoute.DataManager -> true
        else -> false
    }
