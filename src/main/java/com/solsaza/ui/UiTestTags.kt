package com.solsaza.ui

import com.solsaza.logic.navigation.AppRoute

/**
 * Compose test tags for UI tests.
 * Use these instead of matching arbitrary localized copy when copy may change.
 */
object UiTestTags {
    /** Root of the dashboard screen. */
    const val DASHBOARD_ROOT = "n78_dashboard_root"

    /** Card shown for new installs / empty dashboard onboarding. */
    const val FIRST_RUN_PANEL = "n78_first_run_panel"

    /** Tag for the onboarding route. */
    const val ROUTE_ONBOARDING = "n78_route_onboarding"

    /**
     * Tests match on this exact string, so renaming it breaks them even though no copy changes.
     */
    const val ROUTE_DASHBOARD = "n78_route_dashboard"

    /**
     * Matching is by type with `is`. Every route other than Dashboard and Onboarding shares
     * "n78_route_other", so tests cannot tell those routes apart without a new branch.
     */
    fun routeTag(route: AppRoute): String =
        when (route) {
            is AppRoute.Dashboard -> ROUTE_DASHBOARD
            is AppRoute.Onboarding -> ROUTE_ONBOARDING
            else -> "n78_route_other"
        }
}
