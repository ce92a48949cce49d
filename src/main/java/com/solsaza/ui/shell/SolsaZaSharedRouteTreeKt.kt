package com.solsaza.ui.shell

import androidx.compose.runtime.Composable
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ProvisioningManager
import com.solsaza.logic.navigation.AppRoute
import com.solsaza.ui.navigation.advanceFirstRunSetupIfNeeded
import com.solsaza.ui.screens.OnboardingScreen
import com.solsaza.ui.screens.ScheduleScreen
import com.solsaza.ui.screens.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content builders for the schedule, settings and onboarding routes, and the handler that
// runs when onboarding completes.
@Composable
internal fun scheduleRouteContent(
    schedClient: BusinessClient,
    r: AppRoute,
    dataRevision: Int,
    ctx: AppRouteShellContext,
) {
    // r must be an AppRoute.Schedule or the cast throws; after it, r is smart-cast, so popRoute
    // and clientId need no further cast. Jumping to the estimate keeps the client and back route
    // but clears both focus ids.
    ScheduleScreen(
        client = schedClient,
        focusQuoteId = (r as AppRoute.Schedule).focusQuoteId,
        focusCalendarEntryId = (r as AppRoute.Schedule).focusEntryId,
        revision = dataRevision,
        onBack = {
            r.popRoute?.let { ctx.navigate(it) } ?: ctx.goHome()
        },
        onDataChanged = { ctx.goHome() },
        onRefreshRequest = { ctx.refreshData() },
        onJumpToEstimate = {
            ctx.navigate(
                AppRoute.Schedule(
                    clientId = r.clientId,
                    focusQuoteId = null,
                    focusEntryId = 0L,
                    popRoute = r.popRoute,
                ),
            )
        },
        onJumpToSection = {
            ctx.navigate(AppRoute.Schedule())
        },
    )
}

@Composable
internal fun settingsRouteContent(r: AppRoute, ctx: AppRouteShellContext, dataRevision: Int) {
    // r must be an AppRoute.Settings or the cast throws.
    SettingsScreen(
        revision = dataRevision,
        openSubMenu = (r as AppRoute.Settings).initialSubMenu,
        premiumTestBackupOnly = ctx.premiumTestBackupOnly,
        onExitApp = ctx.onExitApp,
        onRevisionBump = { ctx.bumpDataRevision() },
        onDataTreeReset = { ctx.goHome() },
        onGoToDashboard = { ctx.goHome() },
        onOpenDataManager = {
            ctx.navigate(
                AppRoute.DataManager(
                    returnRoute = if (ctx.premiumTestBackupOnly) {
                        // Backup-only builds return from the data manager to the DATA_MANAGEMENT
                        // sub-menu instead of the top of settings.
                        AppRoute.Settings("DATA_MANAGEMENT")
                    } else {
                        AppRoute.Settings()
                    },
                ),
            )
        },
        onOpenIdentityVault = { ctx.navigate(AppRoute.IdentityVault()) },
        onOpenFeedback = { ctx.navigate(AppRoute.Feedback) },
        onReplayFirstRunSetup = {
            ctx.env.onFactoryResetPresentation()
            ctx.billing.applyFactoryResetTier()
            ctx.refreshData()
            if (!ctx.env.appBuild.enableFirstRunOnboarding) {
                // Builds without onboarding set up first-run data silently here, then reload
                // profiles after it.
                ProvisioningManager.applySilentFirstRunIfNeeded()
                ProfileManager.reloadFromRegistry()
            }
            // Builds with first-run onboarding replay it; others go to the dashboard.
            ctx.navigate(
                if (ctx.env.appBuild.enableFirstRunOnboarding) AppRoute.Onboarding else AppRoute.Dashboard,
            )
        },
        onFirstRunSetupCommitted = {
            ctx.bumpDataRevision()
            advanceFirstRunSetupIfNeeded(ctx, ctx.billing.tierState.value)
        },
    )
}

@Composable
internal fun onboardingRouteContent(onboardingScope: CoroutineScope, ctx: AppRouteShellContext) {
    // Completion runs in onboardingScope, so the callback returns at once and the work stops if
    // that scope is cancelled.
    OnboardingScreen(
        onComplete = { completionKind ->
            onboardingScope.launch { onboardingCompletionAction(ctx, completionKind) }
        },
    )
}
