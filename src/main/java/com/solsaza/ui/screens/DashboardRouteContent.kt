/*
 * Builds the dashboard screen by turning the app shell context into revenue metrics, a plan label
 * and navigation callbacks for SolsaZaDashboard. Effects keyed on dataRevision and the registry
 * persist sequence rerun after data changes: they refresh first-run flags, may move the user
 * forward through setup, clear first-run state once a quote exists, may open the first quote
 * editor, and recompute metrics. Reads that take longer run on Dispatchers.Default, and their
 * results are written back into remembered Compose state. Callbacks are remembered against ctx and
 * the current tier, so feature gating follows plan changes.
 */
package com.solsaza.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.displayLabel
import com.solsaza.logic.AnalyticsEngine
import com.solsaza.logic.ClientManager
import com.solsaza.logic.RevenueMetrics
import com.solsaza.logic.TierLimitGate
import com.solsaza.logic.model.Money
import com.solsaza.logic.navigation.AppRoute
import com.solsaza.logic.onboarding.FirstRunBusinessGate
import com.solsaza.logic.onboarding.FirstRunGuidanceEngine
import com.solsaza.logic.onboarding.FirstRunRoutePolicy
import com.solsaza.logic.onboarding.FirstRunSetupStep
import com.solsaza.logic.onboarding.OnboardingManager
import com.solsaza.ui.navigation.advanceFirstRunSetupIfNeeded
import com.solsaza.ui.navigation.openFirstQuoteEditorIfReady
import com.solsaza.ui.shell.AppRouteShellContext
import com.welbelix.solsaza.ui.theme.SolsaZaDashboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dashboard shell ([SolsaZaDashboard]) with data + callbacks derived from [AppRouteShellContext].
 */
@Composable
fun DashboardRouteContent(
    ctx: AppRouteShellContext,
    dataRevision: Int,
    onAfterMount: suspend () -> Unit = {},
) {
    // Keyed on Unit, so onAfterMount runs once each time this screen enters composition, and it
    // runs off the main thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Default) { onAfterMount() }
    }

    // Collecting both flows here means a tier change or a registry save recomposes the screen and
    // restarts every effect keyed on them.
    val currentTierState by ctx.billing.tierState.collectAsState()
    val registryPersistSeq by ClientManager.registryPersistSeqFlow.collectAsState()

    var showFirstRunDashboard by remember { mutableStateOf(false) }
    var hasAnyQuote by remember { mutableStateOf(false) }
    // Both first-run flags are computed in one background block and assigned back to back, so the
    // two effects keyed on hasAnyQuote see them updated together.
    LaunchedEffect(dataRevision, registryPersistSeq) {
        val snapshot = withContext(Dispatchers.Default) {
            FirstRunGuidanceEngine.shouldShowFirstRunDashboard() to FirstRunGuidanceEngine.hasAnyQuote()
        }
        showFirstRunDashboard = snapshot.first
        hasAnyQuote = snapshot.second
    }
    var pendingAutoOpenAttempted by remember { mutableStateOf(false) }
    var setupAdvanceAttemptedForStep by remember { mutableStateOf<FirstRunSetupStep?>(null) }
    // Remembered so the same manager instance, with its auto-advance and auto-open bookkeeping,
    // survives recomposition.
    val onboardingManager = remember { OnboardingManager() }

    // Returns at once when the build disables first-run onboarding. When setup reports Complete,
    // the per-step attempt record is cleared, so a later incomplete step can auto-advance again.
    LaunchedEffect(dataRevision, registryPersistSeq, currentTierState) {
        if (!ctx.env.appBuild.enableFirstRunOnboarding) return@LaunchedEffect
        val step = withContext(Dispatchers.Default) { FirstRunBusinessGate.requiredSetupStep() }
        when (step) {
            FirstRunSetupStep.Complete -> {
                setupAdvanceAttemptedForStep = null
                onboardingManager.clearAutoAdvanceAttempted()
            }
            else -> if (
                FirstRunRoutePolicy.shouldAutoAdvanceSetup(
                    enableFirstRunOnboarding = true,
                    preferFullDashboardLanding = onboardingManager.preferFullDashboardLandingActive(),
                    step = step,
                )
            ) {
                // Only one automatic advance per setup step.
                if (onboardingManager.autoAdvanceAttemptedForStep() == step) {
                    // This step was already tried according to the manager, so only local state is
                    // synced and no second navigation is made.
                    setupAdvanceAttemptedForStep = step
                } else if (ctx.advanceFirstRunSetupIfNeeded(currentTierState)) {
                    // The attempt is recorded only when advanceFirstRunSetupIfNeeded returns true.
                    // A false result leaves the step eligible when any key changes and the effect
                    // reruns.
                    setupAdvanceAttemptedForStep = step
                    onboardingManager.markAutoAdvanceAttemptedForStep(step)
                }
            }
        }
    }

    // Once any quote exists, the pending first-quote client and the navigation flags are dropped,
    // and the local auto-open guard is reset.
    LaunchedEffect(dataRevision, registryPersistSeq, hasAnyQuote) {
        if (hasAnyQuote) {
            onboardingManager.clearPendingFirstQuoteClientId()
            onboardingManager.clearFirstRunNavigationFlags()
            pendingAutoOpenAttempted = false
        }
    }

    // Auto-open stops at the first guard that holds: a quote exists, this composition already
    // opened the editor, the manager marks auto-open as used, or the full dashboard landing is
    // preferred.
    LaunchedEffect(dataRevision, registryPersistSeq, hasAnyQuote, currentTierState) {
        if (hasAnyQuote) return@LaunchedEffect
        if (pendingAutoOpenAttempted || onboardingManager.isFirstQuoteAutoOpenUsed()) return@LaunchedEffect
        if (onboardingManager.preferFullDashboardLandingActive()) return@LaunchedEffect
        // The guard is set only on a true return, so a failed open is retried on the next key
        // change.
        if (ctx.openFirstQuoteEditorIfReady(currentTierState)) {
            pendingAutoOpenAttempted = true
        }
    }

    // These zero metrics are shown until the first background calculation finishes.
    val metricsPlaceholder = remember {
        RevenueMetrics(Money.zero(), Money.zero(), Money.zero(), 0)
    }
    var dashboardMetrics by remember { mutableStateOf(metricsPlaceholder) }
    // The registry is a key, so swapping ctx.expenseRegistry rebuilds AnalyticsEngine and
    // recomputes the metrics.
    LaunchedEffect(dataRevision, registryPersistSeq, ctx.expenseRegistry) {
        dashboardMetrics = withContext(Dispatchers.Default) { AnalyticsEngine(ctx.expenseRegistry).calculateMetrics() }
    }

    // Read directly on each recomposition rather than collected, so it updates only when something
    // else triggers recomposition.
    val itemCatalogReady = ClientManager.itemCatalogManager != null
    val dashboardTierLabel = currentTierState.displayLabel().uppercase()

    // Maps the tool names sent by the dashboard to routes. For example, "Insights" without
    // PREMIUM_REPORTS on the current tier navigates to AppRoute.Dashboard, and any unrecognized
    // name also lands on Dashboard.
    val onToolSelected = remember(ctx, itemCatalogReady, currentTierState) {
        { toolName: String ->
            val nav = ctx.navigate
            val r = when (toolName) {
                "Expenses" -> if (FeatureManager.isFeatureEnabled(P9Feature.DETAILED_REPORTING, currentTierState)) {
                    AppRoute.Expenses
                } else {
                    AppRoute.Dashboard
                }
                "Leads" -> AppRoute.ClientList(onlyLeads = true)
                "Clients" -> AppRoute.ClientList(onlyWithQuotes = false)
                "Quotes" -> AppRoute.ClientList(onlyWithQuotes = true)
                "Item Catalog" -> if (itemCatalogReady &&
                    FeatureManager.isFeatureEnabled(P9Feature.ITEM_CATALOG, currentTierState)
                ) {
                    AppRoute.ItemCatalog
                } else {
                    AppRoute.Dashboard
                }
                "Calendar" -> AppRoute.Schedule()
                "Business status" -> if (FeatureManager.isFeatureEnabled(P9Feature.ADVANCED_ANALYTICS, currentTierState)) {
                    AppRoute.BusinessStatus
                } else {
                    AppRoute.Dashboard
                }
                "Insights" -> if (FeatureManager.isFeatureEnabled(P9Feature.PREMIUM_REPORTS, currentTierState)) {
                    AppRoute.ReportCenter
                } else {
                    AppRoute.Dashboard
                }
                "Today" -> AppRoute.Today
                "Accountant Data" -> if (FeatureManager.isFeatureEnabled(P9Feature.TAX_CALCULATION, currentTierState)) {
                    AppRoute.Settings("ACCOUNTANT_DATA")
                } else {
                    AppRoute.Settings()
                }
                "Help" -> AppRoute.SupportCenter
                "Beta feedback" -> AppRoute.BetaFeedback
                "Settings" -> AppRoute.Settings()
                "Backup" -> AppRoute.DataManager(exitRoute = AppRoute.Dashboard)
                else -> AppRoute.Dashboard
            }
            nav(r)
        }
    }

    // Priority order: resume the first-quote client if one resolves, with the auto-open-used flag
    // cleared and a forced manual open; otherwise show a toast at the client limit; otherwise go
    // to AddClient.
    val onNewClick = remember(ctx, currentTierState) {
        {
            val resumeClientId = FirstRunGuidanceEngine.resolveFirstQuoteClientId()
            when {
                resumeClientId != null -> {
                    onboardingManager.clearFirstQuoteAutoOpenUsed()
                    ctx.openFirstQuoteEditorIfReady(
                        tier = currentTierState,
                        forceManualOpen = true,
                    )
                }
                !TierLimitGate.canRegisterNewClient(currentTierState) -> {
                    ctx.env.showToast(
                        "You’ve reached your client limit on this plan. Upgrade under Settings → Your plan to add more.",
                    )
                }
                else -> ctx.navigate(AppRoute.AddClient())
            }
        }
    }
    val onDataManagerClick = remember(ctx) {
        { ctx.navigate(AppRoute.DataManager(exitRoute = AppRoute.Dashboard)) }
    }
    val onItemCatalogUnavailable = remember(ctx) {
        {
            ctx.env.showToast(
                "Item Catalog isn’t available until storage finishes initializing.",
            )
        }
    }
    // When the build disables diagnostics surfaces, the tap does nothing.
    val onDiagnosticsClick = remember(ctx) {
        {
            if (ctx.env.appBuild.enableDiagnosticsSurfaces) {
                ctx.navigate(AppRoute.Diagnostics)
            }
        }
    }
    val onNoOp = remember { { } }
    val onPremiumUpgradeClick = remember(ctx) {
        { ctx.env.launchPremiumUpgrade() }
    }

    // The uppercased tier label is shown as the system status, for example a tier whose
    // displayLabel is "Pro" shows "PRO".
    SolsaZaDashboard(
        metrics = dashboardMetrics,
        systemStatus = dashboardTierLabel,
        onToolClick = onToolSelected,
        itemCatalogAvailable = itemCatalogReady,
        onItemCatalogUnavailable = onItemCatalogUnavailable,
        onOpenDiagnostics = onDiagnosticsClick,
        onNewClick = { onNewClick() },
    )
}
