/*
 * Pure routing decisions made from flags passed in, with no stored state read.
 */
package com.solsaza.logic.onboarding

import com.solsaza.logic.navigation.AppRoute

/** Pure routing rules for the first run. */
object FirstRunRoutePolicy {

    /**
     * Onboarding is returned only when legal terms are accepted, onboarding is enabled, the
     * business is incomplete and full-dashboard landing is not preferred.
     */
    fun initialRoute(
        legalAccepted: Boolean,
        enableFirstRunOnboarding: Boolean,
        hasCompleteValidBusiness: Boolean,
        preferFullDashboardLanding: Boolean
    ): AppRoute = when {
        !legalAccepted -> AppRoute.Dashboard
        !enableFirstRunOnboarding -> AppRoute.Dashboard
        hasCompleteValidBusiness -> AppRoute.Dashboard
        preferFullDashboardLanding -> AppRoute.Dashboard
        else -> AppRoute.Onboarding
    }

    /**
     * True for any step except Complete, provided onboarding is enabled and full-dashboard landing
     * is off.
     */
    fun shouldAutoAdvanceSetup(
        enableFirstRunOnboarding: Boolean,
        preferFullDashboardLanding: Boolean,
        step: FirstRunSetupStep
    ): Boolean =
        enableFirstRunOnboarding &&
            !preferFullDashboardLanding &&
            step != FirstRunSetupStep.Complete
}
