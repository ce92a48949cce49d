/*
 * Shows a reduced app shell where only the data backup and export screens stay reachable, with a
 * fixed banner on top that explains the state and offers an exit button. One remembered route
 * state drives the body: it starts at the Data settings route, and the context handed to the
 * routes changes it through navigate or goHome. The routes are drawn by the caller-supplied
 * routeContent inside an AnimatedContent keyed on that state. Snackbars raised by the routes
 * appear through the Scaffold's host, which uses the passed SnackbarHostState.
 */
package com.solsaza.ui.shell

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.core.EntitlementsHolder
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.navigation.AppRoute
import com.solsaza.logic.navigation.isPremiumTestBackupOnlyEligible
import com.solsaza.ui.BillingPlatformAccess
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

/**
 * Replaces the full shell body once the premium test period has ended:
 * no tab bar, no general navigation — only routes eligible for backup-only mode.
 * Exit is via the button in the top banner.
 */
@Composable
internal fun PremiumTestBackupOnlyLayer(
    env: PlatformEnvironment,
    expenseRegistry: ExpenseRegistry,
    billing: BillingPlatformAccess,
    snackbarHostState: SnackbarHostState,
    dataUpdateTrigger: Int,
    onExitApp: () -> Unit,
    refreshData: () -> Unit,
    refreshDataAfterLocalClientMutation: () -> Unit,
    bumpDataRevision: () -> Unit,
    routeContent: @Composable (target: AppRoute, ctx: AppRouteShellContext, dataUpdateTrigger: Int) -> Unit,
) {
    // Held with remember so the current route survives recomposition. It is lost when the layer
    // leaves composition, so re-entering starts again at Data settings.
    val backupRoute = remember { mutableStateOf<AppRoute>(AppRoute.Settings("DATA_MANAGEMENT")) }
    // Keyed on Unit, so it runs once each time the layer enters composition, not on every
    // recomposition. It writes the same route the state was created with.
    LaunchedEffect(Unit) {
        backupRoute.value = AppRoute.Settings("DATA_MANAGEMENT")
    }
    // Routes navigate through navigateBackupOnly, but goHome sets the Data settings route
    // directly, without the eligibility check. Exit from the routes calls onExitApp, so it never
    // returns to the full shell.
    val backupCtx = AppRouteShellContext(
        env = env,
        expenseRegistry = expenseRegistry,
        billing = billing,
        navigate = { target -> navigateBackupOnly(env, backupRoute, target) },
        goHome = { backupRoute.value = AppRoute.Settings("DATA_MANAGEMENT") },
        refreshData = refreshData,
        refreshDataAfterLocalClientMutation = refreshDataAfterLocalClientMutation,
        bumpDataRevision = bumpDataRevision,
        premiumTestBackupOnly = true,
        onExitApp = onExitApp,
    )
    // The banner keeps its natural height, and the Scaffold below takes all remaining height
    // through weight(1f).
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The banner sits outside the Scaffold and AnimatedContent, so route changes never move or
        // redraw it.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            tonalElevation = 3.dp,
            shadowElevation = 2.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Beta test build has ended",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(4.dp))
                // The body text is chosen from the user tier read from EntitlementsHolder whenever
                // this part composes.
                Text(
                    UiCopy.TesterBuild.premiumTestExpiredBody(EntitlementsHolder.get().userTier),
                    fontSize = AppTextSizes.sm,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Only Data (backups and exports) stays open. Open Data manager from the list below, then exit when you are finished.",
                    fontSize = AppTextSizes.sm,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(10.dp))
                // Uses the same onExitApp callback the routes receive through backupCtx, so both
                // exit paths behave the same.
                Button(
                    onClick = onExitApp,
                    modifier = Modifier.align(Alignment.End),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) {
                    Text(UiCopy.TesterBuild.premiumTestExit)
                }
            }
        }
        // The SnackbarHost uses the caller's state, so a snackbar shown through that state appears
        // inside this body area.
        Scaffold(
            modifier = Modifier.weight(1f),
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        ) { scaffoldPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(scaffoldPadding)
                    .imePadding(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Reading the state here subscribes this scope, so any write from navigate or
                // goHome recomposes it and starts a transition.
                val currentRoute = backupRoute.value
                // During a transition the old and new routes render at the same time, each with
                // its own animatedRoute. Both get the same backupCtx and dataUpdateTrigger. Only
                // entering or leaving DataManager gets the vertical slide, and every other change,
                // such as between two Settings routes, is a plain 180 ms crossfade.
                AnimatedContent(
                    targetState = currentRoute,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        val entersDataVault = targetState is AppRoute.DataManager &&
                            initialState !is AppRoute.DataManager
                        val leavesDataVault = initialState is AppRoute.DataManager &&
                            targetState !is AppRoute.DataManager
                        when {
                            // Going from Settings to DataManager, the new screen rises from one
                            // full height below over 280 ms while fading in. The old screen drifts
                            // up by a sixth of its height over 220 ms and fades out in 200 ms.
                            entersDataVault ->
                                (
                                    slideInVertically(animationSpec = tween(280)) { it } +
                                        fadeIn(animationSpec = tween(280))
                                    ) togetherWith (
                                    slideOutVertically(animationSpec = tween(220)) { -it / 6 } +
                                        fadeOut(animationSpec = tween(200))
                                    )
                            // This mirrors the entering case. The returning screen drops in from a
                            // sixth of its height above, and DataManager slides down a full height
                            // while it fades out.
                            leavesDataVault ->
                                (
                                    slideInVertically(animationSpec = tween(280)) { -it / 6 } +
                                        fadeIn(animationSpec = tween(280))
                                    ) togetherWith (
                                    slideOutVertically(animationSpec = tween(220)) { it } +
                                        fadeOut(animationSpec = tween(200))
                                    )
                            else ->
                                fadeIn(animationSpec = tween(180)) togetherWith
                                    fadeOut(animationSpec = tween(180))
                        }
                    },
                    label = "premium_test_backup_route",
                ) { animatedRoute ->
                    routeContent(animatedRoute, backupCtx, dataUpdateTrigger)
                }
            }
        }
    }
}

/**
 * Only backupCtx.navigate calls this. It writes the same MutableState the layer reads, so an
 * accepted target triggers the animated switch at once.
 */
private fun navigateBackupOnly(
    env: PlatformEnvironment,
    backupRoute: MutableState<AppRoute>,
    target: AppRoute,
) {
    // Every route change asked for through navigate passes this check. A rejected target leaves
    // the current route as it is and only shows the toast.
    if (!target.isPremiumTestBackupOnlyEligible()) {
        env.showToast("After the test end date, only data backup and export are available here.")
        return
    }
    // Reached only for eligible targets. Navigating to the route already shown still writes the
    // state, and any transition then depends on how AppRoute defines equality.
    backupRoute.value = target
}
