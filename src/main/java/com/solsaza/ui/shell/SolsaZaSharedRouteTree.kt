/*
 * Renders the screen for the current AppRoute and turns its callbacks into shell actions on
 * AppRouteShellContext, such as navigate, goHome, the two refresh calls and bumpDataRevision. The
 * tier from ctx.billing.tierState, build flags on ctx.env.appBuild and nullable ClientManager
 * managers decide whether a gated route shows its screen or sends the user home through a
 * LaunchedEffect while an empty Box fills the frame. Several routes get screen hosts from
 * SharedRouteTreeBindings and pass them down through composition locals. Helpers below build
 * client-list, vault, quote-editor, schedule, settings and onboarding content, and several of them
 * cast a plain AppRoute to the subtype their calling branch passes.
 */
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
import com.welbelix.solsaza.AddClientScreen
import com.solsaza.ui.screens.DashboardRouteContent
import com.solsaza.ui.screens.DiagnosticScreen
import com.solsaza.ui.screens.ExpenseScreen
import com.solsaza.ui.screens.FeedbackScreen
import com.solsaza.ui.screens.HelpScreen
import com.solsaza.ui.screens.LocalOnboardingScreenHosts
import com.solsaza.ui.screens.LocalQuoteEditorScreenHosts
import com.solsaza.ui.screens.LocalScheduleScreenHosts
import com.solsaza.ui.screens.LocalSettingsScreenHosts
import com.solsaza.ui.screens.LocalVaultScreenHosts
import com.solsaza.ui.screens.ReportCenterScreen
import com.solsaza.ui.screens.SystemMapScreen
import com.welbelix.solsaza.BusinessStatusScreen
import com.welbelix.solsaza.EditClientScreen
import com.welbelix.solsaza.InsightReportScreen
import com.welbelix.solsaza.OverviewScreen
import com.welbelix.solsaza.ui.ItemCatalogScreen
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solsaza.logic.TierLimitGate
import com.solsaza.logic.quoteOpenedFromQuoteBuilder
import com.solsaza.ui.navigation.openNewQuoteEditorIfWithinTierLimit
import com.solsaza.ui.navigation.resolveClient
import com.welbelix.solsaza.ClientRegistryScreen
import com.solsaza.core.UserTier
import androidx.compose.runtime.State
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.onboarding.FirstRunGuidanceEngine
import com.solsaza.ui.navigation.advanceFirstRunSetupIfNeeded
import com.solsaza.ui.navigation.quoteDeleteReturnRoute
import com.solsaza.ui.navigation.showQuoteSaveFailedMessage
import com.solsaza.ui.screens.QuoteEditorScreen
import com.solsaza.ui.screens.VaultScreen
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ProvisioningManager
import com.solsaza.ui.screens.OnboardingScreen
import com.solsaza.ui.screens.ScheduleScreen
import com.solsaza.ui.screens.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Picks the screen for the current route and wires its callbacks to the shell context.
// Routes that are gated off (feature tier, build flags, missing managers) send the user home.
@Composable
fun SolsaZaSharedRouteTree(
    bindings: SharedRouteTreeBindings,
    currentRoute: AppRoute,
    ctx: AppRouteShellContext,
    dataRevision: Int,
) {
    // Collected as Compose state, so a tier change recomposes this tree and re-runs the tier-keyed
    // redirect effects below; the value is also passed to the gating checks and to
    // QuoteEditorContent.
    val userTier by ctx.billing.tierState.collectAsState()
    when (currentRoute) {
        // The dashboard gets the current dataRevision so it can reload when the shell bumps it,
        // plus the bindings' after-mount hook.
        AppRoute.Dashboard -> DashboardRouteContent(ctx, dataRevision, bindings.dashboardAfterMount)
        is AppRoute.ClientList -> sharedClientListRoute(bindings, currentRoute, ctx, dataRevision)
        AppRoute.SupportCenter -> {
            // Gate pattern used by the tier-gated branches: when the feature is off for the
            // current tier, the effect keyed on userTier calls goHome once for that tier value.
            // The full-size Box fills the screen for the frames before the route actually changes.
            if (!FeatureManager.isFeatureEnabled(P9Feature.HELP_CENTER, userTier)) {
                LaunchedEffect(userTier) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                HelpScreen(
                    onBack = { ctx.goHome() },
                    onReturnToDashboard = { ctx.goHome() },
                    onOpenDiagnostics = {
                        if (ctx.env.appBuild.enableDiagnosticsSurfaces) {
                            // When diagnostics surfaces are off this tap does nothing; the
                            // Diagnostics route checks the same flag again and sends the user home
                            // if reached another way.
                            ctx.navigate(AppRoute.Diagnostics)
                        }
                    },
                )
            }
        }
        AppRoute.ReportCenter -> {
            // Reports share the PREMIUM_REPORTS gate with InsightReport below; onPurchase only
            // returns home here.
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
            // Build flags do not change while the app runs, so this redirect effect is keyed on
            // Unit and fires once per entry into the branch.
            if (!ctx.env.appBuild.enableDiagnosticsSurfaces) {
                LaunchedEffect(Unit) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                SystemMapScreen(
                    viewerTier = userTier,
                    onBack = { ctx.navigate(AppRoute.Diagnostics) },
                    onReturnToDashboard = { ctx.goHome() },
                )
            }
        }
        is AppRoute.DataManager -> {
            // With no registry manager the data manager cannot open, so the route falls back to
            // home.
            val rm = ClientManager.registryManager
            if (rm == null) {
                LaunchedEffect(Unit) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                // The callbacks go by position: leave to the route's exitRoute, go home, full
                // refresh, and refresh after a local client change. Both refresh callbacks then
                // bump the data revision so that values remembered on dataRevision recompute.
                bindings.dataManagerContent(
                    currentRoute, ctx, userTier,
                    { ctx.navigate(currentRoute.exitRoute) },
                    { ctx.goHome() },
                    {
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
            // Checks run in order: tier first, then platform support, and only then are vault
            // hosts created and provided.
            if (!FeatureManager.isFeatureEnabled(P9Feature.IDENTITY_VAULT, userTier)) {
                LaunchedEffect(userTier) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else if (!PlatformCapabilities.supportsIdentityVaultScreen) {
                // Unlike the gates, this panel keeps the user on the route instead of redirecting.
                PlatformCapabilityUnavailablePanel(
                    title = "Secure storage (Android)",
                    body =
                        "The full secure credential vault screen is available in the Android app today. " +
                            "On-device encryption for vault data is enabled on iOS; the vault UI will ship in a future iOS update.",
                )
            } else {
                // The hosts come from the bindings and reach VaultScreen only through
                // LocalVaultScreenHosts, so they must be provided around IdentityVaultContent.
                val vaultScreenHosts = bindings.rememberVaultScreenHosts()
                CompositionLocalProvider(LocalVaultScreenHosts provides vaultScreenHosts) {
                    IdentityVaultContent(currentRoute, ctx)
                }
            }
        }
        AppRoute.Today -> {
            // Today has no gate. Quote taps look the client and quote up in ClientManager at tap
            // time and do nothing if either is gone. Schedule opens get focusEntryId set to the
            // current epoch millis, so each tap builds a distinct route value.
            OverviewScreen(
                dataRevision = dataRevision,
                expenseRegistry = ctx.expenseRegistry,
                onBack = { ctx.goHome() },
                onReturnToDashboard = { ctx.goHome() },
                onOpenClient = { clientId ->
                    ctx.navigate(
                        AppRoute.ClientDetail(
                            clientId,
                            fromQuotesTab = false,
                            popRoute = AppRoute.Today,
                        ),
                    )
                },
                onOpenQuote = { clientId, quoteId ->
                    val client = ClientManager.getAllClients().find { it.id == clientId }
                    val quote = client?.quotes?.find { it.quoteId == quoteId }
                    if (client != null && quote != null) {
                        // editorInstanceKey is 0L because a seeded quote's quoteId, not this key,
                        // forms the editor session key in the QuoteEditor branch.
                        ctx.navigate(
                            AppRoute.QuoteEditor(
                                clientId = clientId,
                                initialQuote = quote,
                                popRoute = AppRoute.Today,
                                editorInstanceKey = 0L,
                            ),
                        )
                    }
                },
                onOpenSchedule = { forClientId, focusQuoteId ->
                    ctx.navigate(
                        AppRoute.Schedule(
                            clientId = forClientId,
                            focusQuoteId = focusQuoteId,
                            focusEntryId = OpsDates.epochMillisNow(),
                            popRoute = AppRoute.Today,
                        ),
                    )
                },
                todayExtras = bindings.todayRouteExtras,
                onOpenDataManager = { ctx.navigate(AppRoute.DataManager(exitRoute = AppRoute.Today)) },
            )
        }
        AppRoute.Expenses -> {
            // Expenses are gated by DETAILED_REPORTING; both exit callbacks go home, and onRefresh
            // does a full refresh without a revision bump.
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
                // Subscribing to the registry persist sequence makes a registry save recompute the
                // metrics even when dataRevision was not bumped.
                val registrySnapshot by ClientManager.registryPersistSeqFlow.collectAsState()
                // Metrics are rebuilt when the persist sequence, dataRevision or the expense
                // registry instance changes, and are otherwise reused across recompositions.
                val metrics = remember(registrySnapshot, dataRevision, ctx.expenseRegistry) {
                    AnalyticsEngine(ctx.expenseRegistry).calculateMetrics()
                }
                // A goal update saves amountAsDouble through the registry manager when one exists;
                // the full refresh runs either way.
                BusinessStatusScreen(
                    metrics = metrics,
                    onBack = { ctx.goHome() },
                    onReturnToDashboard = { ctx.goHome() },
                    onUpdateGoal = { amount: Money ->
                        ClientManager.registryManager?.saveRevenueGoal(amount.amountAsDouble)
                        ctx.refreshData()
                    },
                )
            }
        }
        is AppRoute.Feedback -> {
            // Back from feedback always opens Settings with its default submenu, whichever route
            // opened it.
            FeedbackScreen(
                onBack = { ctx.navigate(AppRoute.Settings()) },
                onReturnToDashboard = { ctx.goHome() },
            )
        }
        is AppRoute.InsightReport -> {
            if (!FeatureManager.isFeatureEnabled(P9Feature.PREMIUM_REPORTS, userTier)) {
                LaunchedEffect(userTier) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                // The client popRoute rebuilds InsightReport with the same reportType, so backing
                // out of the client returns to this report.
                InsightReportScreen(
                    reportType = currentRoute.reportType,
                    dataRevision = dataRevision,
                    expenseRegistry = ctx.expenseRegistry,
                    onBack = { ctx.navigate(AppRoute.ReportCenter) },
                    onReturnToDashboard = { ctx.goHome() },
                    onOpenClient = { clientId ->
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
            // Two gates: the ITEM_CATALOG feature for the tier, then the catalog manager being
            // present; either failing sends the user home.
            if (!FeatureManager.isFeatureEnabled(P9Feature.ITEM_CATALOG, userTier)) {
                LaunchedEffect(userTier) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                val icm = ClientManager.itemCatalogManager
                if (icm == null) {
                    LaunchedEffect(Unit) { ctx.goHome() }
                    Box(Modifier.fillMaxSize())
                } else {
                    ItemCatalogScreen(
                        manager = icm,
                        onBack = { ctx.goHome() },
                        onReturnToDashboard = { ctx.goHome() },
                        onDataChanged = {
                            ctx.refreshData()
                        },
                    )
                }
            }
        }
        AppRoute.Diagnostics -> {
            // Same build-flag gate as SystemMap, which makes the two diagnostics routes open or
            // close together.
            if (!ctx.env.appBuild.enableDiagnosticsSurfaces) {
                LaunchedEffect(Unit) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                DiagnosticScreen(
                    expenseRegistry = ctx.expenseRegistry,
                    onBack = { ctx.goHome() },
                    onReturnToDashboard = { ctx.goHome() },
                    onOpenSystemMap = { ctx.navigate(AppRoute.SystemMap) },
                    onStressExportLogged = { ctx.env.showToast(it) },
                )
            }
        }
        AppRoute.BetaFeedback -> {
            // This screen exists only in premium test builds.
            if (!ctx.env.appBuild.premiumTestBuild) {
                LaunchedEffect(Unit) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                BetaFeedbackScreen(
                    dataRevision = dataRevision,
                    onBack = { ctx.goHome() },
                    onReturnToDashboard = { ctx.goHome() },
                )
            }
        }
        is AppRoute.AddClient -> {
            // The tier read here goes to onClientAdded, where it decides whether first-run setup
            // advances.
            val currentTier by ctx.billing.tierState.collectAsState()
            AddClientScreen(
                asLead = currentRoute.asLead,
                onBack = { ctx.navigate(AppRoute.ClientList(onlyLeads = currentRoute.asLead)) },
                onReturnToDashboard = { ctx.goHome() },
                onClientAdded = { client: BusinessClient? ->
                    onClientAdded(ctx, currentRoute, currentTier, client)
                },
            )
        }
        is AppRoute.ClientDetail -> {
            // Re-resolved when the id or dataRevision changes, so a client deleted elsewhere shows
            // up as null on the next revision.
            val liveClient =
                remember(currentRoute.clientId, dataRevision) {
                    resolveClientById(currentRoute.clientId)
                }
            if (liveClient == null) {
                // Keyed on the client id, so the redirect fires once for a missing client rather
                // than on each recomposition.
                LaunchedEffect(currentRoute.clientId) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                val lc = liveClient
                val currentTier by ctx.billing.tierState.collectAsState()
                // When bindings.clientDetailContent is null the safe call yields null and the
                // elvis falls through to the built-in EditClientScreen.
                bindings.clientDetailContent?.invoke(currentRoute, ctx, dataRevision, lc, currentTier)
                    ?: EditClientScreen(
                        client = lc,
                        registryRevision = dataRevision,
                        onBack = {
                            val pop = currentRoute.popRoute
                            when {
                                // Back order: an explicit popRoute wins, then the quotes-tab flag
                                // chooses ClientList(true), else ClientList(false). The schedule
                                // opened from here gets a ClientDetail popRoute with the same
                                // flags and popRoute, so the whole back chain survives a trip to
                                // the schedule.
                                pop != null -> ctx.navigate(pop)
                                currentRoute.fromQuotesTab ->
                                    ctx.navigate(AppRoute.ClientList(true))
                                else -> ctx.navigate(AppRoute.ClientList(false))
                            }
                        },
                        onClientUpdated = { ctx.refreshDataAfterLocalClientMutation() },
                        onQuoteAction = { client, quote ->
                            onClientPicked(currentRoute, ctx, currentTier, client, quote)
                        },
                        onReturnToDashboard = { ctx.goHome() },
                        onOpenSchedule = {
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
                    // Resolved again on each data revision so the editor works on the registry's
                    // current client rather than the one held in the route.
                    resolveClientById(currentRoute.clientId)
                }
            if (resolvedClient == null) {
                LaunchedEffect(currentRoute.clientId) { ctx.goHome() }
                Box(Modifier.fillMaxSize())
            } else {
                val lc = resolvedClient
                val rawSeed = currentRoute.initialQuote
                // A seed quote is swapped for its live counterpart from the client; if that lookup
                // yields null the route's own seed is used.
                val liveQuote = rawSeed?.let { resolveLiveQuoteForEditor(lc, it) } ?: rawSeed
                // One editor composition per quote id (or per editor instance when there is no seed quote).
                val composeEditorSessionKey = rawSeed?.quoteId ?: currentRoute.editorInstanceKey
                // Changing either key drops the editor's remembered state and builds a fresh
                // composition. For example, seed quoteId "Q1" keys on (client, "Q1"), while a new
                // draft with editorInstanceKey 42 keys on (client, 42); two routes with the same
                // seed quote keep one editor state.
                androidx.compose.runtime.key(currentRoute.clientId, composeEditorSessionKey) {
                    // Remembered inside the key block, so each editor session gets its own hosts.
                    val quoteHosts = bindings.rememberQuoteEditorHosts()
                    val quoteBind = bindings.quoteEditorBindings
                    CompositionLocalProvider(LocalQuoteEditorScreenHosts provides quoteHosts) {
                        QuoteEditorContent(
                            r = currentRoute,
                            lc = lc,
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
            // A null clientId gives a null client, and the schedule then opens without a client.
            val clientRow =
                remember(currentRoute.clientId, dataRevision) {
                    currentRoute.clientId?.let { id ->
                        ClientManager.getAllClients().find { it.id == id }
                    }
                }
            // Schedule screen hosts reach ScheduleScreen only through this composition local.
            val scheduleHosts = bindings.rememberScheduleScreenHosts()
            CompositionLocalProvider(LocalScheduleScreenHosts provides scheduleHosts) {
                scheduleRouteContent(clientRow, currentRoute, dataRevision, ctx)
            }
        }
        is AppRoute.Settings -> {
            val settingsHosts = bindings.rememberSettingsScreenHosts()
            CompositionLocalProvider(LocalSettingsScreenHosts provides settingsHosts) {
                settingsRouteContent(currentRoute, ctx, dataRevision)
            }
        }
        AppRoute.Onboarding -> {
            // Onboarding also provides settings hosts, since its content relies on
            // LocalSettingsScreenHosts too.
            val onboardingHosts = bindings.rememberOnboardingScreenHosts()
            val settingsHostsForOnboarding = bindings.rememberSettingsScreenHosts()
            // The scope is tied to this branch's composition, so a completion launched from it is
            // cancelled if the onboarding route leaves composition.
            val scope = rememberCoroutineScope()
            CompositionLocalProvider(
                LocalOnboardingScreenHosts provides onboardingHosts,
                LocalSettingsScreenHosts provides settingsHostsForOnboarding,
            ) {
                onboardingRouteContent(scope, ctx)
            }
        }
    }
}

// The client list route: its archive toggle, tier-limited add action and navigation
// callbacks.
@Composable
private fun sharedClientListRoute(
    bindings: SharedRouteTreeBindings,
    r: AppRoute.ClientList,
    ctx: AppRouteShellContext,
    dataRevision: Int,
) {
    // Read through a State delegate, so the lambdas below see the tier current at tap time, not at
    // composition.
    val tier by ctx.billing.tierState.collectAsState()
    var showArchived by remember(dataRevision, r.onlyWithQuotes) {
        mutableStateOf(
            r.onlyWithQuotes &&
                ClientManager.registryManager?.settings?.showArchivedClientsAndQuotes == true
        )
    }
    // Changing archive visibility bumps the data revision, which arrives back here as a new
    // listPolicyRevision.
    ClientRegistryScreen(
        onBack = { ctx.goHome() },
        onReturnToDashboard = { ctx.goHome() },
        onAddClient = {
            if (!TierLimitGate.canRegisterNewClient(tier)) {
                ctx.env.showToast(
                    "You’ve reached your client limit on this plan. Upgrade under Settings → Your plan to add more.",
                )
            } else {
                ctx.navigate(AppRoute.AddClient(r.onlyLeads))
            }
        },
        onQuickSchedule = { client ->
            val c = resolveClient(client)
            val qid = if (r.onlyWithQuotes) {
                // Only the quotes view focuses a quote, namely the one quoteOpenedFromQuoteBuilder
                // returns; the plain client view schedules without a focus quote.
                c.quoteOpenedFromQuoteBuilder()?.quoteId
            } else {
                null
            }
            ctx.navigate(
                AppRoute.Schedule(
                    clientId = c.id,
                    focusQuoteId = qid,
                    focusEntryId = OpsDates.epochMillisNow(),
                    popRoute = AppRoute.ClientList(
                        onlyWithQuotes = r.onlyWithQuotes,
                        onlyLeads = r.onlyLeads,
                    ),
                ),
            )
        },
        onClientSelected = { client ->
            if (r.onlyWithQuotes) {
                // In the quotes view a tap opens the editor: a new draft when the client has no
                // builder quote, otherwise that quote.
                val c = resolveClient(client)
                val latest = c.quoteOpenedFromQuoteBuilder()
                if (latest == null) {
                    // A new draft gets the current epoch millis as its editor instance key, so
                    // each new draft starts a separate editor session; it opens only if the tier
                    // allows another quote.
                    ctx.openNewQuoteEditorIfWithinTierLimit(
                        c.id,
                        OpsDates.epochMillisNow(),
                        AppRoute.ClientList(
                            onlyWithQuotes = true,
                            onlyLeads = false,
                        ),
                        tier,
                    )
                } else {
                    // The existing quote is passed as the seed with key 0L. In both cases back
                    // leads to the quotes list with onlyLeads false, whatever the list was
                    // filtered by.
                    ctx.navigate(
                        AppRoute.QuoteEditor(
                            c.id,
                            latest,
                            AppRoute.ClientList(
                                onlyWithQuotes = true,
                                onlyLeads = false,
                            ),
                            0L,
                        ),
                    )
                }
            } else {
                // Outside the quotes view a tap opens client detail with fromQuotesTab false and
                // no popRoute.
                ctx.navigate(AppRoute.ClientDetail(resolveClient(client).id, false))
            }
        },
        onlyWithQuotes = r.onlyWithQuotes,
        onlyLeads = r.onlyLeads,
        listPolicyRevision = dataRevision,
        onArchiveVisibilityChanged = { ctx.bumpDataRevision() },
    )
}

// Identity vault and quote editor route content, plus the helpers behind
// their client and quote actions.

private fun readTier(state: State<UserTier>): UserTier = state.value

private fun readRegistryPersistSeq(state: State<Int>): Int = state.value

/**
 * The cast assumes the caller passes an IdentityVault route, as the IdentityVault branch does;
 * back returns to that route's exitRoute.
 */
@Composable
private fun IdentityVaultContent(
    r: AppRoute,
    ctx: AppRouteShellContext,
) {
    VaultScreen(
        onBack = { ctx.navigate((r as AppRoute.IdentityVault).exitRoute) },
        onReturnToDashboard = { ctx.goHome() },
    )
}

/**
 * Refreshes after a local client change in both branches. With an added client it marks that
 * client as the first-quote target and, only when first-run setup does not advance for the tier,
 * opens the client's detail. With null it returns to the list, and only that path casts r to
 * AddClient.
 */
private fun onClientAdded(
    ctx: AppRouteShellContext,
    r: AppRoute,
    currentTier: UserTier,
    addedClient: BusinessClient?,
) {
    ctx.refreshDataAfterLocalClientMutation()
    if (addedClient != null) {
        val resolved = resolveClient(addedClient)
        FirstRunGuidanceEngine.registerFirstQuoteTarget(resolved.id)
        if (!ctx.advanceFirstRunSetupIfNeeded(currentTier)) {
            ctx.navigate(AppRoute.ClientDetail(resolved.id))
        }
    } else {
        ctx.navigate(AppRoute.ClientList(onlyLeads = (r as AppRoute.AddClient).asLead))
    }
}

/**
 * Builds a ClientDetail popRoute that keeps the current detail route's flags and popRoute, so
 * leaving the editor returns to this detail screen with its back chain. The cast requires r to be
 * the ClientDetail route the caller passes.
 */
private fun onClientPicked(
    r: AppRoute,
    ctx: AppRouteShellContext,
    currentTier: UserTier,
    client: BusinessClient,
    quote: Quote?,
) {
    val resolved = resolveClient(client)
    val beforeQuote = AppRoute.ClientDetail(
        clientId = resolved.id,
        fromQuotesTab = (r as AppRoute.ClientDetail).fromQuotesTab,
        popRoute = r.popRoute,
    )
    // With no quote a new draft opens, keyed on the current epoch millis and subject to the tier's
    // quote limit; otherwise the chosen quote opens with key 0L.
    if (quote == null) {
        ctx.openNewQuoteEditorIfWithinTierLimit(
            clientId = resolved.id,
            editorInstanceKey = OpsDates.epochMillisNow(),
            popRoute = beforeQuote,
            tier = currentTier,
        )
    } else {
        ctx.navigate(
            AppRoute.QuoteEditor(
                resolved.id,
                quote,
                beforeQuote,
                0L,
            ),
        )
    }
}

/**
 * The cast assumes r is the QuoteEditor route from the matching branch. The item catalog manager
 * is handed to the editor only while ITEM_CATALOG is enabled for the tier, otherwise null.
 */
@Composable
private fun QuoteEditorContent(
    r: AppRoute,
    lc: BusinessClient,
    ctx: AppRouteShellContext,
    liveQuote: Quote?,
    dataRevision: Int,
    quoteBindings: QuoteEditorRouteBindings,
    userTier: UserTier,
) {
    val routeSpec = r as AppRoute.QuoteEditor
    QuoteEditorScreen(
        client = lc,
        quote = liveQuote,
        seedStarterLine = routeSpec.seedStarterLine,
        expenseRegistry = ctx.expenseRegistry,
        itemCatalogManager = ClientManager.itemCatalogManager?.takeIf {
            FeatureManager.isFeatureEnabled(P9Feature.ITEM_CATALOG, userTier)
        },
        dataRevision = dataRevision,
        onBack = { ctx.navigate(routeSpec.popRoute) },
        onGoHome = { ctx.goHome() },
        onSave = { updatedQuote ->
            if (!ClientManager.saveFinalizedQuote(lc.id, updatedQuote)) {
                ctx.showQuoteSaveFailedMessage()
                false
            } else {
                ctx.refreshDataAfterLocalClientMutation()
                if (quoteBindings.navigateAfterSave) {
                    ctx.navigate(routeSpec.popRoute)
                }
                true
            }
        },
        onRefresh = { ctx.refreshDataAfterLocalClientMutation() },
        onSchedule = { quoteId ->
            ctx.navigate(
                AppRoute.Schedule(
                    clientId = lc.id,
                    focusQuoteId = quoteId,
                    focusEntryId = OpsDates.epochMillisNow(),
                    // Back reopens the stored quote, also when this editor started as a new draft.
                    popRoute = routeSpec.copy(initialQuote = lc.quotes.find { it.quoteId == quoteId } ?: routeSpec.initialQuote),
                ),
            )
        },
        onOpenProfile = { snapshot ->
            quoteBindings.onOpenClientProfile(
                r,
                lc,
                snapshot,
                ctx,
            )
        },
        onDelete = { quoteToDelete ->
            val cid = lc.id
            val quoteId = quoteToDelete.quoteId
            val registryQuote = lc.quotes.find { it.quoteId == quoteId } ?: quoteToDelete
            if (!QuoteStatusRegistry.isDeletable(registryQuote)) {
                ctx.env.showErrorDialog(
                    "Delete Failed",
                    "This quote can no longer be deleted. Archive it instead.",
                )
            } else {
                // Order matters: photo files go first, then photo records linked to the quote are
                // dropped, then the quote itself, then a refresh.
                quoteBindings.onDeleteJobPhotoFiles(lc, quoteId)
                val trimmedPhotos = lc.jobPhotos.filter { it.linkedQuoteId != quoteId }
                // The client is rewritten only when a photo was removed; for example, 3 photos
                // with 1 linked leaves 2 and triggers an update, while 0 linked skips it.
                if (trimmedPhotos.size != lc.jobPhotos.size) {
                    ClientManager.updateClient(lc.copy(jobPhotos = trimmedPhotos))
                }
                ClientManager.deleteQuote(cid, quoteId)
                ctx.refreshDataAfterLocalClientMutation()
                // The client is looked up again after the refresh; if it is gone the user goes
                // home, otherwise to the route quoteDeleteReturnRoute builds from the client and
                // popRoute.
                if (resolveClientById(cid) == null) {
                    ctx.goHome()
                } else {
                    ctx.navigate(
                        quoteDeleteReturnRoute(
                            clientId = cid,
                            popRoute = routeSpec.popRoute,
                        ),
                    )
                }
            }
        },
        onDuplicateAsNew = { source ->
            quoteBindings.onDuplicateAsNew(r, lc, source, ctx)
        },
    )
}

// Content builders for the schedule, settings and onboarding routes, and the handler that
// runs when onboarding completes.
@Composable
internal fun scheduleRouteContent(
    schedClient: BusinessClient?,
    r: AppRoute,
    dataRevision: Int,
    ctx: AppRouteShellContext,
) {
    // The cast assumes r is a Schedule route. Back uses its popRoute or goes home. Leaving booking
    // mode reopens the same client's schedule with no focus quote and focusEntryId 0L and keeps
    // the popRoute; the dashboard-schedule action opens a Schedule route built with its defaults.
    ScheduleScreen(
        client = schedClient,
        focusQuoteId = (r as AppRoute.Schedule).focusQuoteId,
        focusEntryId = (r as AppRoute.Schedule).focusEntryId,
        dataRevision = dataRevision,
        onBack = {
            r.popRoute?.let { ctx.navigate(it) } ?: ctx.goHome()
        },
        onReturnToDashboard = { ctx.goHome() },
        onScheduled = { ctx.refreshDataAfterLocalClientMutation() },
        onExitBookingMode = {
            ctx.navigate(
                AppRoute.Schedule(
                    clientId = r.clientId,
                    focusQuoteId = null,
                    focusEntryId = 0L,
                    popRoute = r.popRoute,
                ),
            )
        },
        onNavigateToDashboardSchedule = {
            ctx.navigate(AppRoute.Schedule())
        },
    )
}

@Composable
internal fun settingsRouteContent(r: AppRoute, ctx: AppRouteShellContext, dataRevision: Int) {
    // The cast assumes r is a Settings route, and its initialSubMenu becomes the submenu opened on
    // entry.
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
                    exitRoute = if (ctx.premiumTestBackupOnly) {
                        // In backup-only premium test mode the data manager returns to the
                        // "DATA_MANAGEMENT" settings submenu; otherwise it returns to default
                        // Settings.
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
                // Without first-run onboarding the replay provisions silently and reloads the
                // profile here, after the presentation and tier resets and the refresh, and before
                // the dashboard opens.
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
            ctx.advanceFirstRunSetupIfNeeded(ctx.billing.tierState.value)
        },
    )
}

@Composable
internal fun onboardingRouteContent(onboardingScope: CoroutineScope, ctx: AppRouteShellContext) {
    // Completion runs onboardingCompletion inside the scope passed by the Onboarding branch rather
    // than on the click handler itself.
    OnboardingScreen(
        onComplete = { completionKind ->
            onboardingScope.launch { onboardingCompletion(ctx, completionKind) }
        },
    )
}
