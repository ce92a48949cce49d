/*
 * Navigation helpers for the shell. They map routes that carry client or quote snapshots to the
 * live in-memory copies, gate opening a new quote editor on the plan's tier limit, and drive
 * first-run guided setup. advanceFirstRunSetupIfNeeded picks the next setup route, and for the
 * quote step it registers a target and then calls openFirstQuoteEditorIfReady. That function in
 * turn goes through openNewQuoteEditorIfWithinTierLimit, so every editor open passes the same tier
 * check.
 */
package com.solsaza.ui.navigation

import com.solsaza.core.OpsDates
import com.solsaza.core.UserTier
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.FactoryResetLogic
import com.solsaza.logic.ProvisioningManager
import com.solsaza.logic.TierLimitGate
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.solsaza.logic.navigation.AppRoute
import com.solsaza.logic.onboarding.FirstRunBusinessGate
import com.solsaza.logic.onboarding.FirstRunGuidanceEngine
import com.solsaza.logic.onboarding.FirstRunSetupStep
import com.solsaza.logic.onboarding.OnboardingManager
import com.solsaza.ui.host.ShellRegistryActions
import com.solsaza.ui.shell.AppRouteShellContext

/**
 * Treats amounts as equal when they differ by less than one cent, e.g. 10.004 and 10.0 match but
 * 10.02 and 10.0 do not.
 */
internal fun totalsNearlyEqual(a: Money, b: Money): Boolean =
    kotlin.math.abs(a.amountAsDouble - b.amountAsDouble) < 0.01

internal fun profileHomeRoute(): AppRoute =
    AppRoute.Dashboard

/**
 * Finds the live copy of [requested] in [liveClient]: by id, then by timestamp, then by date
 * (ties broken by grand total, else the last match). Falls back to [requested].
 */
internal fun resolveLiveQuoteForEditor(
    liveClient: BusinessClient,
    requested: Quote
): Quote {
    // An id match wins outright, whatever the timestamp or date.
    liveClient.quotes.find { it.quoteId == requested.quoteId }?.let { return it }
    // A zero timestamp counts as unset, so matching moves straight on to the date.
    if (requested.dateTimestamp != 0L) {
        liveClient.quotes.filter { it.dateTimestamp == requested.dateTimestamp }.let { byTs ->
            if (byTs.size == 1) return byTs[0]
            // When several quotes share the timestamp, the first whose total is within a cent
            // wins, e.g. totals 100, 250, 300 with requested 250 picks the 250 quote; with no
            // total match the last in list order is taken.
            if (byTs.size > 1) {
                byTs.firstOrNull { totalsNearlyEqual(it.grandTotal, requested.grandTotal) }?.let { return it }
                return byTs.last()
            }
        }
    }
    // An empty date skips this step too.
    if (requested.date.isNotEmpty()) {
        liveClient.quotes.filter { it.date == requested.date }.let { byDate ->
            if (byDate.size == 1) return byDate[0]
            if (byDate.size > 1) {
                byDate.firstOrNull { totalsNearlyEqual(it.grandTotal, requested.grandTotal) }?.let { return it }
                return byDate.last()
            }
        }
    }
    // Nothing matched, so the caller gets a quote that may not be in liveClient.quotes.
    return requested
}

/**
 * Searches only the clients already in memory; no storage reload happens here.
 */
internal fun resolveClientById(clientId: String): BusinessClient? =
    ShellRegistryActions.findClient(clientId)

/** Detail/quote/edit routes carry ids; resolve to the current registry entity at render time. */
internal fun resolveClient(snapshot: BusinessClient): BusinessClient =
    resolveClientById(snapshot.id) ?: snapshot

/** After deleting a quote, return to the client detail with the dashboard as referrer; [popRoute] is unused. */
internal fun quoteDeleteReturnRoute(clientId: String, popRoute: AppRoute): AppRoute =
    AppRoute.ClientDetail(clientId, false, AppRoute.Dashboard)

/**
 * Consuming the pending message clears it, so each registry message is shown once; otherwise a
 * generic retry hint is used.
 */
internal fun AppRouteShellContext.showQuoteSaveFailedMessage() {
    val detail = ClientManager.consumePendingRegistryUserMessage()
        ?: "Save didn't stick yet. Wait a moment, then tap Save again."
    env.showImportantToast("Couldn't save quote\n$detail")
}

/**
 * Opens a fresh editor when [TierLimitGate] allows it; otherwise shows a toast.
 */
internal fun AppRouteShellContext.openNewQuoteEditorIfWithinTierLimit(
    clientId: String,
    editorInstanceKey: Long,
    popRoute: AppRoute,
    tier: UserTier,
    seedStarterLine: Boolean = false
): Boolean {
    // On refusal nothing is pushed and false tells the caller no editor opened.
    if (!TierLimitGate.canCreateNewActiveQuote(tier)) {
        env.showImportantToast("You\u2019ve reached your active quote limit on this plan. Upgrade under Settings \u2192 Your plan, or archive older quotes.")
        return false
    }
    navigate(
        AppRoute.QuoteEditor(
            clientId,
            null,
            popRoute,
            editorInstanceKey,
            seedStarterLine
        )
    )
    return true
}

/**
 * Opens the first-quote editor only when a valid served client exists.
 * Call [FirstRunGuidanceEngine.registerFirstQuoteTarget] before this when the target is known.
 */
internal fun AppRouteShellContext.openFirstQuoteEditorIfReady(
    tier: UserTier,
    popRoute: AppRoute = AppRoute.Dashboard,
    seedStarterLine: Boolean = true,
    forceManualOpen: Boolean = false
): Boolean {
    // Returns false without navigating when the full-dashboard landing preference is on, or when
    // the automatic open was already used and the caller did not force a manual open.
    val onboarding = OnboardingManager()
    if (onboarding.preferFullDashboardLandingActive()) return false
    if (!forceManualOpen && onboarding.isFirstQuoteAutoOpenUsed()) return false
    // With no resolvable client nothing opens, which is why the target should be registered first.
    val clientId = FirstRunGuidanceEngine.resolveFirstQuoteClientId() ?: return false
    // Current epoch millis as the instance key gives each open its own key.
    return openNewQuoteEditorIfWithinTierLimit(
        clientId = clientId,
        editorInstanceKey = OpsDates.epochMillisNow(),
        popRoute = popRoute,
        tier = tier,
        seedStarterLine = seedStarterLine
    ).also { opened ->
        if (opened && !forceManualOpen) {
            // Only a successful automatic open uses up the one-time flag, so a tier refusal or a
            // forced manual open leaves it for a later call.
            onboarding.markFirstQuoteAutoOpenUsed()
        }
    }
}

/**
 * After identity is saved, continue guided setup.
 *
 * @return true when a new route was pushed to lead the operator forward.
 */
internal fun AppRouteShellContext.advanceFirstRunSetupIfNeeded(tier: UserTier): Boolean {
    // With onboarding disabled in the build or the dashboard landing preferred, setup never pushes
    // a route.
    if (!env.appBuild.enableFirstRunOnboarding) return false
    if (OnboardingManager().preferFullDashboardLandingActive()) return false
    // Called before requiredSetupStep is read.
    FirstRunBusinessGate.afterIdentityProfileSaved()
    return when (FirstRunBusinessGate.requiredSetupStep()) {
        // Setup is finished, so business state is reconciled and the post-reset guidance flag
        // cleared; false because no route was pushed.
        FirstRunSetupStep.Complete -> {
            ProvisioningManager.reconcileFirstRunBusinessState()
            FactoryResetLogic.clearRequiresGuidedSetupAfterReset()
            false
        }
        FirstRunSetupStep.IncompleteProfile -> {
            navigate(AppRoute.Onboarding)
            true
        }
        FirstRunSetupStep.NeedsClient -> {
            // At the client limit only a toast is shown and no route is pushed.
            if (!TierLimitGate.canRegisterNewClient(tier)) {
                env.showToast("You\u2019ve reached your client limit on this plan. Upgrade under Settings \u2192 Your plan to add more.")
                false
            } else {
                navigate(AppRoute.AddClient(false))
                true
            }
        }
        FirstRunSetupStep.NeedsQuote -> {
            // When no primary valid client exists, no target is registered and the opener falls
            // back to its own client resolution, returning false if that also fails.
            FirstRunBusinessGate.primaryValidClientId()?.let { clientId ->
                FirstRunGuidanceEngine.registerFirstQuoteTarget(clientId)
            }
            openFirstQuoteEditorIfReady(tier)
        }
    }
}
