/*
 * Builds the app's top-level screen. Inside the host's themed wrapper it picks one of five
 * branches in a fixed priority order: the premium-test backup-only layer, a spinner while the
 * purchase query runs, the trial-expired lockout, the legal acceptance gate, and finally the
 * routed UI. The route, the data revision counter, and the resource, security and expiry flags all
 * live in remembered Compose state. Effects keyed on env observe foreground events and start
 * pollers that write into those same MutableState holders. Route content reaches navigation and
 * refresh only through the AppRouteShellContext callbacks, and every refresh increments
 * dataUpdateTrigger, which is passed both to ThemedApp and to routeContent.
 */
package com.solsaza.ui.shell

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.launch

import com.solsaza.core.UserTier
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.ProvisioningManager
import com.solsaza.logic.legal.LegalAcceptance
import com.solsaza.logic.navigation.AppRoute
import com.solsaza.logic.onboarding.FirstRunBusinessGate
import com.solsaza.logic.onboarding.FirstRunRoutePolicy
import com.solsaza.logic.onboarding.OnboardingManager
import com.solsaza.ui.SolsaZaAppMessageBridge
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.UiTestTags
import com.solsaza.ui.host.ShellRegistryActions
import com.solsaza.ui.navigation.profileHomeRoute

/** Shared app-level presentation state and branch ordering. Routes are injected through [routeContent]. */
@Composable
fun SolsaZaAppShell(
    expenseRegistry: ExpenseRegistry,
    onExitApp: () -> Unit,
    shellHost: SolsaZaShellHost,
    routeContent: @Composable (AppRoute, AppRouteShellContext, Int) -> Unit,
) {
    // Held outside ThemedApp, so the themed wrapper receives each new revision as a parameter;
    // refreshData, refreshDataAfterLocalClientMutation and onBump are the only code here that
    // increments it.
    var dataUpdateTrigger by remember { mutableIntStateOf(0) }
    shellHost.ThemedApp(dataUpdateTrigger) {
        val env = LocalEnv.current
        val appShellScope = rememberCoroutineScope()
        val appSnackbarHostState = remember { SnackbarHostState() }
        // Keyed on both the snackbar host and the scope, so a new pair reinstalls the bridge
        // callback; the returned MessageBridgeDisposer is what runs when the effect leaves
        // composition or its keys change.
        DisposableEffect(appSnackbarHostState, appShellScope) {
            SolsaZaAppMessageBridge.showMessage = { message, durationMs ->
                appShellScope.launch {
                    ShowSnackbarEffect(appSnackbarHostState, message, durationMs).execute()
                }
            }
            MessageBridgeDisposer()
        }

        val skipLegalAcceptanceGate = env.appBuild.skipLegalAcceptanceGate
        // Keyed on the skip flag so a change re-evaluates acceptance; when the flag is true the
        // stored acceptance is never read.
        var legalAccepted by remember(skipLegalAcceptanceGate) {
            mutableStateOf(
                env.appBuild.skipLegalAcceptanceGate || LegalAcceptance.isCurrentVersionAccepted(),
            )
        }

        // Called once for the first route and again after acceptance. Registries are refreshed
        // first so the provisioning and business checks below read current data, and the two
        // provisioning branches are exclusive on enableFirstRunOnboarding.
        fun recomputeInitialRoute(): AppRoute {
            ShellRegistryActions.refreshAll(expenseRegistry)
            // After legal acceptance, reconcile legacy provisioning. Silent fresh installs call `applySilentFirstRunIfNeeded` below.
            if (legalAccepted && env.appBuild.enableFirstRunOnboarding) {
                ProvisioningManager.reconcileLegacyProvisioningIfNeeded()
            }
            if (legalAccepted && !env.appBuild.enableFirstRunOnboarding && !ProvisioningManager.isAppProvisioned()) {
                ProvisioningManager.applySilentFirstRunIfNeeded()
                shellHost.onSilentProvisioningComplete()
            }
            // Before acceptance the route is only a placeholder, because the !legalAccepted branch
            // hides routed content and onAccepted recomputes the route.
            if (!legalAccepted) {
                return AppRoute.Dashboard
            }
            return FirstRunRoutePolicy.initialRoute(
                legalAccepted = legalAccepted,
                enableFirstRunOnboarding = env.appBuild.enableFirstRunOnboarding,
                hasCompleteValidBusiness = FirstRunBusinessGate.hasCompleteValidBusiness(),
                preferFullDashboardLanding = OnboardingManager().preferFullDashboardLandingActive(),
            )
        }

        // remember has no keys, so this runs only on first composition; afterwards the route
        // changes only through navigate, goHome or the acceptance handler.
        var route by remember { mutableStateOf(recomputeInitialRoute()) }

        // Every refresh or bump dismisses the snackbar visible at that moment, so a message posted
        // right after it stays.
        fun refreshData() {
            ShellRegistryActions.refreshAll(expenseRegistry)
            appSnackbarHostState.currentSnackbarData?.dismiss()
            dataUpdateTrigger++
        }

        // Same snackbar dismissal and revision bump as refreshData; only the registry call
        // differs.
        fun refreshDataAfterLocalClientMutation() {
            ShellRegistryActions.refreshAfterLocalClientMutation(expenseRegistry)
            appSnackbarHostState.currentSnackbarData?.dismiss()
            dataUpdateTrigger++
        }

        fun goHome() {
            // Refresh runs before the route switch so the home route composes against fresh
            // registry data.
            refreshData()
            route = profileHomeRoute()
        }

        // Initial values are read synchronously; refreshResourceFlags and the monitor effect
        // overwrite them later.
        val memoryLowState = remember { mutableStateOf(env.isSystemReportingLowMemory()) }
        var memoryLow by memoryLowState
        val storageLowState = remember { mutableStateOf(env.isInternalStorageCriticallyLow()) }
        var storageLow by storageLowState
        // Set by the pressure dialog's dismiss; the effect keyed on memoryLow and storageLow hands
        // it to resourceWarningDismissReset whenever either flag changes.
        val resourceWarningDismissedState = remember { mutableStateOf(false) }
        var resourceWarningDismissed by resourceWarningDismissedState
        val runtimeSecurityMessagesState = remember { mutableStateOf(listOf<String>()) }
        val runtimeSecurityMessages by runtimeSecurityMessagesState
        val runtimeSecurityDialogDismissedState = remember { mutableStateOf(false) }
        var runtimeSecurityDialogDismissed by runtimeSecurityDialogDismissedState
        // Keyed on env, so a new environment re-reads expiry at once instead of keeping the old
        // flag until a poller runs.
        val premiumTestHardExpiredState = remember(env) {
            mutableStateOf(env.isPremiumTestBuildHardExpired())
        }
        val premiumTestHardExpired by premiumTestHardExpiredState
        val trialExpiredState = remember(env) {
            mutableStateOf(env.isTrialExpired())
        }
        val trialExpired by trialExpiredState

        fun refreshResourceFlags() {
            memoryLow = env.isSystemReportingLowMemory()
            storageLow = env.isInternalStorageCriticallyLow()
        }

        DisposableEffect(env) {
            // The callback from observeAppForeground goes to RemoveOnDispose; on each foreground
            // event, resource flags and security warnings update synchronously, while the cutoff
            // refresh is launched on the shell scope.
            val remove =
                env.observeAppForeground(
                    onForeground = {
                        refreshResourceFlags()
                        refreshRuntimeSecurityWarnings(env, runtimeSecurityMessagesState, runtimeSecurityDialogDismissedState)
                        appShellScope.launch {
                            RefreshPolicyCutoffsEffect(env, premiumTestHardExpiredState, trialExpiredState).execute()
                        }
                    },
                )
            RemoveOnDispose(remove)
        }
        // Keyed on Unit, so it runs once for the shell's lifetime in composition and does not
        // restart when env changes.
        LaunchedEffect(Unit) {
            PolicyAndSecurityEffect(
                env, premiumTestHardExpiredState, trialExpiredState,
                runtimeSecurityMessagesState, runtimeSecurityDialogDismissedState,
            ).execute()
        }
        // Refreshes once, then keeps polling the hard expiry while the environment asks for it.
        LaunchedEffect(env) {
            PremiumTestHardExpiryPoller(env, premiumTestHardExpiredState, trialExpiredState).execute()
        }
        LaunchedEffect(env) {
            TrialExpiryPoller(env, trialExpiredState).execute()
        }
        // Restarts whenever the message list changes by equality, not on every write of an equal
        // list.
        LaunchedEffect(runtimeSecurityMessages) {
            runtimeSecurityDialogReset(runtimeSecurityMessagesState, runtimeSecurityDialogDismissedState)
        }
        LaunchedEffect(env) {
            // Flags are refreshed before the monitor starts so they are current immediately; the
            // monitor runs in this effect's coroutine and is cancelled when env changes.
            refreshResourceFlags()
            resourceWarningMonitor(env, memoryLowState, storageLowState)
        }
        LaunchedEffect(memoryLow, storageLow) {
            resourceWarningDismissReset(memoryLowState, storageLowState, resourceWarningDismissedState)
        }
        val billing = env.billing
        val tier by billing.tierState.collectAsState()
        val purchaseQueryFinished by billing.purchaseQueryFinished.collectAsState()
        // All five conditions must hold. For example, a finished query, an expired trial and a
        // BASIC tier on a non-basicOnly, non-auto-premium build locks out, while the same case
        // with any other tier does not.
        val lockedOut = !billing.tierAutoPremiumByBuildPolicy() &&
            !env.appBuild.basicOnly &&
            purchaseQueryFinished &&
            trialExpired &&
            tier == UserTier.BASIC

        // Hardware warning for the current device, shown until dismissed.
        val showHardwareWarningState = remember { mutableStateOf(false) }
        var showHardwareWarning by showHardwareWarningState
        LaunchedEffect(env) {
            HardwareWarningEffect(env, showHardwareWarningState).execute()
        }

        // These lambdas close over the local state above; shellCtx is rebuilt on each
        // recomposition of this block.
        val onNavigate: (AppRoute) -> Unit = { route = it }
        val onGoHome: () -> Unit = { goHome() }
        val onRefreshData: () -> Unit = { refreshData() }
        val onRefreshAfterMutation: () -> Unit = { refreshDataAfterLocalClientMutation() }
        // Unlike refreshData, this only dismisses the snackbar and increments the revision,
        // without refreshing any registry.
        val onBump: () -> Unit = {
            appSnackbarHostState.currentSnackbarData?.dismiss()
            dataUpdateTrigger++
        }
        val shellCtx =
            AppRouteShellContext(
                env = env,
                expenseRegistry = expenseRegistry,
                billing = billing,
                navigate = onNavigate,
                goHome = onGoHome,
                refreshData = onRefreshData,
                refreshDataAfterLocalClientMutation = onRefreshAfterMutation,
                bumpDataRevision = onBump,
            )

        // Order is the precedence: hard expiry outranks the spinner, lockout and legal gate, and a
        // locked-out user sees the trial-expired screen before the terms.
        when {
            premiumTestHardExpired -> {
                PremiumTestBackupOnlyLayer(
                    env = env,
                    expenseRegistry = expenseRegistry,
                    billing = billing,
                    snackbarHostState = appSnackbarHostState,
                    dataUpdateTrigger = dataUpdateTrigger,
                    onExitApp = onExitApp,
                    refreshData = onRefreshData,
                    refreshDataAfterLocalClientMutation = onRefreshAfterMutation,
                    bumpDataRevision = onBump,
                    routeContent = routeContent,
                )
            }
            // Auto-premium builds never wait here; other builds show only the spinner until
            // purchaseQueryFinished turns true.
            !billing.tierAutoPremiumByBuildPolicy() && !purchaseQueryFinished -> {
                // Wait for the purchase query so neither the full app nor a false lockout flashes at startup.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            lockedOut -> {
                // Basic tier with an expired trial: show the locked trial-expired screen.
                shellHost.TrialExpired(onExitApp)
            }
            !legalAccepted -> {
                // Block everything until the user accepts the current Terms + Privacy.
                LegalAcceptanceGate(
                    onAccepted = {
                        LegalAcceptance.recordAcceptance()
                        ShellRegistryActions.flushPendingSaves()
                        if (!LegalAcceptance.isCurrentVersionAccepted()) {
                            env.showToast("Could not save your acceptance. Close other copies of the app if open, then try again.")
                        } else {
                            legalAccepted = true
                            refreshData()
                            // legalAccepted is set first so recomputeInitialRoute takes its
                            // provisioning branches and the FirstRunRoutePolicy path.
                            route = recomputeInitialRoute()
                        }
                    },
                    onDecline = onExitApp,
                )
            }
            else -> {
                // The three overlays are independent, so any combination can be composed together
                // ahead of the Scaffold.
                if (showHardwareWarning) {
                    shellHost.HardwareWarning(env.deviceModelLabel) {
                        showHardwareWarning = false
                    }
                }
                // Shown if either flag is set, and hidden after dismissal until a flag change lets
                // the reset run.
                if ((memoryLow || storageLow) && !resourceWarningDismissed) {
                    shellHost.ResourcePressure(
                        memoryLow = memoryLow,
                        storageLow = storageLow,
                        onDismiss = { resourceWarningDismissed = true },
                    )
                }
                if (runtimeSecurityMessages.isNotEmpty() && !runtimeSecurityDialogDismissed) {
                    shellHost.RuntimeSecurity(runtimeSecurityMessages) {
                        runtimeSecurityDialogDismissed = true
                    }
                }
                Scaffold(
                    snackbarHost = { SnackbarHost(appSnackbarHostState) },
                ) { innerPadding ->
                    val rootImeModifier =
                        if (route is AppRoute.Onboarding || route is AppRoute.QuoteEditor) Modifier else Modifier.imePadding()
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(innerPadding)
                            .then(rootImeModifier),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        AnimatedContent(
                            targetState = route,
                            modifier = Modifier.fillMaxSize(),
                            transitionSpec = {
                                when {
                                    // Entering DataManager slides it up from a full height below
                                    // while the old screen drifts up a sixth. At 1200 px the new
                                    // content starts at +1200 and the old content exits to -200.
                                    targetState is AppRoute.DataManager && initialState !is AppRoute.DataManager ->
                                        (slideInVertically(tween(280)) { it } + fadeIn(tween(280))) togetherWith
                                            (slideOutVertically(tween(220)) { -it / 6 } + fadeOut(tween(200)))
                                    // Leaving DataManager mirrors this: the new screen enters from
                                    // -1/6 height and DataManager slides down by its full height.
                                    initialState is AppRoute.DataManager && targetState !is AppRoute.DataManager ->
                                        (slideInVertically(tween(280)) { -it / 6 } + fadeIn(tween(280))) togetherWith
                                            (slideOutVertically(tween(220)) { it } + fadeOut(tween(200)))
                                    else ->
                                        fadeIn(tween(180)) togetherWith fadeOut(tween(180))
                                }
                            },
                            label = "main_route",
                        ) { targetRoute ->
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .testTag(UiTestTags.routeTag(targetRoute)),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // targetRoute is used instead of route so outgoing content keeps
                                // rendering its own route during the transition.
                                routeContent(targetRoute, shellCtx, dataUpdateTrigger)
                            }
                        }
                    }
                }
            }
        }
    }
}

internal suspend fun refreshPolicyCutoffs(
    env: PlatformEnvironment,
    premiumTestHardExpired: MutableState<Boolean>,
    trialExpired: MutableState<Boolean>,
) {
    // The clock is synced before both flags are read, so both cutoffs are judged against the same
    // synced time; writing the MutableState values triggers recomposition of readers.
    env.syncPremiumTestTrustedWallClockForCutoff()
    premiumTestHardExpired.value = env.isPremiumTestBuildHardExpired()
    trialExpired.value = env.isTrialExpired()
}

// A changed set of risk messages shows the dialog again.
internal fun refreshRuntimeSecurityWarnings(
    env: PlatformEnvironment,
    runtimeSecurityMessages: MutableState<List<String>>,
    runtimeSecurityDialogDismissed: MutableState<Boolean>,
) {
    // The fresh list is compared with the stored one by list equality.
    val next = env.activeRuntimeSecurityRiskMessages()
    if (next != runtimeSecurityMessages.value) {
        // A dismissed dialog stays dismissed when the same messages come back, and reopens only
        // when the list differs.
        runtimeSecurityDialogDismissed.value = false
    }
    // Written unconditionally, but an equal list does not restart the effect keyed on
    // runtimeSecurityMessages.
    runtimeSecurityMessages.value = next
}
