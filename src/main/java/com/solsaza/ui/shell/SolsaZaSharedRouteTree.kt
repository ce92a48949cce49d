package com.solsaza.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.solsaza.core.FeatureManager
import com.solsaza.core.OpsDates
import com.solsaza.core.P9Feature
import com.solsaza.core.PlatformCapabilities
import com.solsaza.logic.AnalyticsEngine
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.model.Money
import com.solsaza.logic.navigation.AppRoute
import com.solsaza.ui.PlatformCapabilityUnavailablePanel
import com.solsaza.ui.navigation.resolveClientById
import com.solsaza.ui.navigation.resolveLiveQuoteForEditor
import com.solsaza.ui.screens.BetaFeedbackScreen
import com.solsaza.ui.screens.BusinessStatusScreen
import com.solsaza.ui.screens.AddClientScreen
import com.solsaza.ui.screens.DashboardRouteContent
import com.solsaza.ui.screens.DiagnosticScreen
import com.solsaza.ui.screens.EditClientScreen
import com.solsaza.ui.screens.ExpenseScreen
import com.solsaza.ui.screens.FeedbackScreen
import com.solsaza.ui.screens.HelpScreen
import com.solsaza.ui.screens.InsightReportScreen
import com.solsaza.ui.screens.ItemCatalogScreen
import com.solsaza.ui.screens.LocalOnboardingScreenHosts
import com.solsaza.ui.screens.LocalQuoteEditorScreenHosts
import com.solsaza.ui.screens.LocalScheduleScreenHosts
import com.solsaza.ui.screens.LocalSettingsScreenHosts
import com.solsaza.ui.screens.LocalVaultScreenHosts
import com.solsaza.ui.screens.OverviewScreen
import com.solsaza.ui.screens.ReportCenterScreen
import com.solsaza.ui.screens.SystemMapScreen

// Picks the screen for the current route and wires its callbacks to the shell context.
// Routes that are gated off (feature tier, build flags, missing managers) send the user home.
@Composable
fun SolsaZaSharedRouteTree(
    bindings: SharedRouteTreeBindings,
    currentRoute: AppRoute,
    ctx: AppRouteShellContext,
    dataRevision: Int,
) {
    // Collected as state so every tier gate below is checked again when the tier changes,
    // including while the user is already on a gated route.
    val userTier by ctx.billing.tierState.collectAsState()
    when (currentRoute) {
        AppRoute.Dashboard -> DashboardRouteContent(ctx, dataRevision, bindings.dashboardAfterMount)
        is AppRoute.ClientList -> sharedClientListRoute(bindings, currentRoute, ctx, dataRevision)
        AppRoute.SupportCenter -> {
            // Redirects run in a LaunchedEffect, not during composition. The empty Box fills the
            // frame until navigation lands. Keying on userTier runs the redirect again after a
            // tier change.
            if (!FeatureManager.isFeatureEnabled(P9Feature.HELP_CENTER, userTier)) {
                LaunchedEffect(userTier) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                HelpScreen(
                    onBack = { ctx.goHome() },
                    onNavigateToBilling = { ctx.goHome() },
                    onNavigateToDiagnostics = {
                        if (ctx.env.appBuild.enableDiagnosticsSurfaces) {
                            // When diagnostics surfaces are disabled, this callback does nothing
                            // instead of routing to a screen that would send the user home.
                            ctx.navigate(AppRoute.Diagnostics)
                        }
                    },
                )
            }
        }
        AppRoute.ReportCenter -> {
            if (!FeatureManager.isFeatureEnabled(P9Feature.PREMIUM_REPORTS, userTier)) {
                LaunchedEffect(userTier) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                ReportCenterScreen(
                    onBack = { ctx.goHome() },
                    onPurchase = { ctx.goHome() },
                    onOpenInsight = { reportType -> ctx.navigate(AppRoute.InsightReport(reportType)) },
                )
            }
        }
        AppRoute.SystemMap -> {
            if (!ctx.env.appBuild.enableDiagnosticsSurfaces) {
                // Build flags do not change while the app runs, so the redirect is keyed on Unit
                // and runs once each time this branch is entered.
                LaunchedEffect(Unit) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                SystemMapScreen(
                    userTier = userTier,
                    onNavigateDiagnostics = { ctx.navigate(AppRoute.Diagnostics) },
                    onBack = { ctx.goHome() },
                )
            }
        }
        is AppRoute.DataManager -> {
            // Without a registry manager there is nothing to manage, so the route sends the user
            // home instead of rendering.
            val rm = ClientManager.getRegistryManager()
            if (rm == null) {
                LaunchedEffect(Unit) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                // The lambdas are positional: exit to the route's own exitRoute, go home, full
                // refresh, then refresh after a local client change.
                bindings.dataManagerContent(
                    currentRoute, ctx, userTier,
                    { ctx.navigate(currentRoute.exitRoute) },
                    { ctx.goHome() },
                    {
                        // The revision is bumped after the refresh, so screens keyed on
                        // dataRevision recompute against the reloaded data.
                        ctx.refreshData()
                        ctx.bumpDataRevision()
                    },
                    {
                        ctx.refreshDataAfterLocalClientMutation()
                        ctx.bumpDataRevision()
                    },
                )
            }
        }
        is AppRoute.IdentityVault -> {
            if (!FeatureManager.isFeatureEnabled(P9Feature.IDENTITY_VAULT, userTier)) {
                LaunchedEffect(userTier) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else if (!PlatformCapabilities.supportsIdentityVaultScreen) {
                // The tier allows the vault here, so this shows an explanation panel instead of
                // redirecting.
                PlatformCapabilityUnavailablePanel(
                    title = "Secure storage (Android)",
                    body =
                        "The full secure credential vault screen is available in the Android app today. " +
                            "On-device encryption for vault data is enabled on iOS; the vault UI will ship in a future iOS update.",
                )
            } else {
                // The vault hosts are remembered in this branch and exist only while the vault
                // route is shown.
                val vaultScreenHosts = bindings.rememberVaultScreenHosts()
                CompositionLocalProvider(LocalVaultScreenHosts provides vaultScreenHosts) {
                    vaultRouteContent(ctx, currentRoute)
                }
            }
        }
        AppRoute.Today -> {
            OverviewScreen(
                dataRevision = dataRevision,
                expenseRegistry = ctx.expenseRegistry,
                onGoToQuotes = { ctx.goHome() },
                onGoToCapture = { ctx.goHome() },
                onNavigateToClient = { clientId ->
                    ctx.navigate(
                        AppRoute.ClientDetail(
                            clientId,
                            fromQuotesTab = false,
                            popRoute = AppRoute.Today,
                        ),
                    )
                },
                onNavigateToQuotePreview = { clientId, quoteId ->
                    val client = ClientManager.getAllClients().find { it.id == clientId }
                    val quote = client?.quotes?.find { it.quoteId == quoteId }
                    if (client != null && quote != null) {
                        // Navigation happens only when both the client and the quote still exist;
                        // otherwise the tap is ignored. Because a seed quote is passed, the editor
                        // session is keyed by its quoteId and the 0L instance key is not used for
                        // that.
                        ctx.navigate(
                            AppRoute.QuoteEditor(
                                clientId = clientId,
                                initialQuote = quote,
                                preferredExit = AppRoute.Today,
                                editorInstanceKey = 0L,
                            ),
                        )
                    }
                },
                onNavigateSchedule = { forClientId, focusQuoteId ->
                    ctx.navigate(
                        AppRoute.Schedule(
                            clientId = forClientId,
                            focusQuoteId = focusQuoteId,
                            scheduleNavNonce = OpsDates.epochMillisNow(),
                            popRoute = AppRoute.Today,
                        ),
                    )
                },
                onViewArAgingDelinquent = bindings.todayRouteExtras.onChaseArPayment,
                onNavigateToBackups = bindings.todayRouteExtras.onRunScheduledBackup,
                onNavigateDataManager = { ctx.navigate(AppRoute.DataManager(AppRoute.Today)) },
                onNavigatePasteBankCsv = bindings.todayRouteExtras.onShareQuickBooksEncrypted,
            )
        }
        AppRoute.Expenses -> {
            if (!FeatureManager.isFeatureEnabled(P9Feature.DETAILED_REPORTING, userTier)) {
                LaunchedEffect(userTier) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                ExpenseScreen(
                    expenseRegistry = ctx.expenseRegistry,
                    dataRevision = dataRevision,
                    onGoToDashboard = { ctx.goHome() },
                    onGoToFinancials = { ctx.goHome() },
                    onRefresh = { ctx.refreshData() },
                )
            }
        }
        AppRoute.BusinessStatus -> {
            if (!FeatureManager.isFeatureEnabled(P9Feature.ADVANCED_ANALYTICS, userTier)) {
                LaunchedEffect(userTier) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                val registrySnapshot by ClientManager.registryPersistSeqFlow.collectAsState()
                // Metrics are recomputed when the registry persist sequence advances as well as on
                // a dataRevision bump, so a save that does not bump the revision still refreshes
                // the figures.
                val metrics = remember(registrySnapshot, dataRevision, ctx.expenseRegistry) {
                    AnalyticsEngine(ctx.expenseRegistry).calculateMetrics()
                }
                BusinessStatusScreen(
                    metrics = metrics,
                    onBack = { ctx.goHome() },
                    onGoToDashboard = { ctx.goHome() },
                    onSaveGoal = { amount: Money ->
                        ClientManager.getRegistryManager()?.saveRevenueGoal(amount.amountAsDouble)
                        ctx.refreshData()
                    },
                )
            }
        }
        is AppRoute.Feedback -> {
            FeedbackScreen(
                onBack = { ctx.navigate(AppRoute.Settings()) },
                onHome = { ctx.goHome() },
            )
        }
        is AppRoute.InsightReport -> {
            if (!FeatureManager.isFeatureEnabled(P9Feature.PREMIUM_REPORTS, userTier)) {
                LaunchedEffect(userTier) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                InsightReportScreen(
                    reportType = currentRoute.reportType,
                    dataRevision = dataRevision,
                    expenseRegistry = ctx.expenseRegistry,
                    onBack = { ctx.navigate(AppRoute.ReportCenter) },
                    onHome = { ctx.goHome() },
                    onNavigateToClient = { clientId ->
                        ctx.navigate(
                            AppRoute.ClientDetail(
                                clientId = clientId,
                                fromQuotesTab = true,
                                popRoute = AppRoute.InsightReport(currentRoute.reportType),
                            ),
                        )
                    },
                )
            }
        }
        AppRoute.ItemCatalog -> {
            if (!FeatureManager.isFeatureEnabled(P9Feature.ITEM_CATALOG, userTier)) {
                LaunchedEffect(userTier) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                val icm = ClientManager.getItemCatalogManager()
                if (icm == null) {
                    LaunchedEffect(Unit) { ctx.goHome() }
                    Box(Modifier.fillMaxSize())
                } else {
                    ItemCatalogScreen(
                        itemCatalogManager = icm,
                        onBack = { ctx.goHome() },
                        onHome = { ctx.goHome() },
                        onCatalogChanged = {
                            ctx.refreshData()
                        },
                    )
                }
            }
        }
        AppRoute.Diagnostics -> {
            if (!ctx.env.appBuild.enableDiagnosticsSurfaces) {
                LaunchedEffect(Unit) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                DiagnosticScreen(
                    expenseRegistry = ctx.expenseRegistry,
                    onBack = { ctx.goHome() },
                    onHome = { ctx.goHome() },
                    onNavigateSystemMap = { ctx.navigate(AppRoute.SystemMap) },
                    onToast = { ctx.env.showToast(it) },
                )
            }
        }
        AppRoute.BetaFeedback -> {
            if (!ctx.env.appBuild.premiumTestBuild) {
                LaunchedEffect(Unit) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                BetaFeedbackScreen(
                    dataRevision = dataRevision,
                    onBack = { ctx.goHome() },
                    onHome = { ctx.goHome() },
                )
            }
        }
        is AppRoute.AddClient -> {
            // The tier read here is passed to the save handler, so the handler sees the tier
            // current at the time of the tap.
            val currentTier by ctx.billing.tierState.collectAsState()
            AddClientScreen(
                asLead = currentRoute.asLead,
                onBack = { ctx.navigate(AppRoute.ClientList(asLead = currentRoute.asLead)) },
                onHome = { ctx.goHome() },
                onAdd = { client: BusinessClient ->
                    onAddClientSaved(ctx, currentRoute, currentTier, client)
                },
            )
        }
        is AppRoute.ClientDetail -> {
            val liveClient =
                remember(currentRoute.clientId, dataRevision) {
                    resolveClientById(currentRoute.clientId)
                }
            if (liveClient == null) {
                LaunchedEffect(currentRoute.clientId) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                val lc = liveClient
                val currentTier by ctx.billing.tierState.collectAsState()
                // A client detail binding, when present, replaces the default editor. Invoking it
                // returns Unit, so the elvis branch runs only when the binding is null.
                bindings.clientDetailContent?.invoke(currentRoute, ctx, dataRevision, lc, currentTier)
                    ?: EditClientScreen(
                        client = lc,
                        dataRevision = dataRevision,
                        onBack = {
                            val pop = currentRoute.popRoute
                            when {
                                // An explicit pop route wins. Without one, fromQuotesTab picks
                                // which client list to return to.
                                pop != null -> ctx.navigate(pop)
                                currentRoute.fromQuotesTab ->
                                    ctx.navigate(AppRoute.ClientList(true))
                                else -> ctx.navigate(AppRoute.ClientList(false))
                            }
                        },
                        onSaved = { ctx.refreshDataAfterLocalClientMutation() },
                        onQuoteAction = { client, quote ->
                            onQuoteAction(currentRoute, ctx, currentTier, client, quote)
                        },
                        onHome = { ctx.goHome() },
                        onNavigateToSchedule = {
                            ctx.navigate(
                                AppRoute.Schedule(
                                    clientId = lc.id,
                                    popRoute =
                                        AppRoute.ClientDetail(
                                            clientId = lc.id,
                                            fromQuotesTab = currentRoute.fromQuotesTab,
                                            popRoute = currentRoute.popRoute,
                                        ),
                                ),
                            )
                        },
                    )
            }
        }

        is AppRoute.QuoteEditor -> {
            val resolvedClient =
                remember(currentRoute.clientId, dataRevision) {
                    resolveClientById(currentRoute.clientId)
                }
            if (resolvedClient == null) {
                LaunchedEffect(currentRoute.clientId) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                val lc = resolvedClient
                val rawSeed = currentRoute.initialQuote
                // Prefers the stored copy of the seed quote. If it cannot be resolved, the quote
                // carried in the route is used as is. With no seed, liveQuote is null.
                val liveQuote = rawSeed?.let { resolveLiveQuoteForEditor(lc, it) } ?: rawSeed
                // One editor composition per quote id (or per editor instance when there is no seed quote).
                val composeEditorSessionKey = rawSeed?.quoteId ?: currentRoute.editorInstanceKey
                // Everything remembered inside this key, including the editor hosts, is discarded
                // when the client or session key changes. Switching quotes therefore starts from a
                // fresh editor state.
                androidx.compose.runtime.key(currentRoute.clientId, composeEditorSessionKey) {
                    val quoteHosts = bindings.rememberQuoteEditorHosts()
                    val quoteBind = bindings.quoteEditorBindings
                    CompositionLocalProvider(LocalQuoteEditorScreenHosts provides quoteHosts) {
                        quoteEditorContent(
                            lc = lc,
                            route = currentRoute,
                            ctx = ctx,
                            liveQuote = liveQuote,
                            dataRevision = dataRevision,
                            quoteBindings = quoteBind,
                            userTier = userTier,
                        )
                    }
                }
            }
        }
        is AppRoute.Schedule -> {
            val clientRow =
                remember(currentRoute.clientId, dataRevision) {
                    // A null clientId or an unknown id gives a null row. Unlike the client routes,
                    // Schedule still renders in that case.
                    currentRoute.clientId?.let { id ->
                        ClientManager.getAllClients().find { it.id == id }
                    }
                }
            val scheduleHosts = bindings.rememberScheduleScreenHosts()
            CompositionLocalProvider(LocalScheduleScreenHosts provides scheduleHosts) {
                scheduleContent(clientRow, currentRoute, dataRevision, ctx)
            }
        }
        is AppRoute.Settings -> {
            val settingsHosts = bindings.rememberSettingsScreenHosts()
            CompositionLocalProvider(LocalSettingsScreenHosts provides settingsHosts) {
                settingsContent(currentRoute, ctx, dataRevision)
            }
        }
        AppRoute.Onboarding -> {
            val onboardingHosts = bindings.rememberOnboardingScreenHosts()
            // The onboarding subtree gets settings hosts as well as onboarding hosts, each
            // remembered separately from those of the Settings route.
            val settingsHostsForOnboarding = bindings.rememberSettingsScreenHosts()
            // This scope belongs to the onboarding branch and is cancelled when the route leaves
            // onboarding.
            val scope = rememberCoroutineScope()
            CompositionLocalProvider(
                LocalOnboardingScreenHosts provides onboardingHosts,
                LocalSettingsScreenHosts provides settingsHostsForOnboarding,
            ) {
                onboardingContent(scope, ctx)
            }
        }
    }
}
