/*
 * Plugs Android-specific behaviour into the shared route tree, which picks the screen for the
 * current route and calls back into what is supplied here. Supplied pieces include SMS chasing of
 * receivables, manual backups, encrypted QuickBooks sharing, platform screen-host factories, the
 * client detail and data manager screens, and quote editor callbacks. Every Android callback
 * closes over the composition's Context, so storage, sharing and scheduling work runs against the
 * same Context the tree was composed with.
 */
package com.welbelix.solsaza

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.welbelix.solsaza.ar.ArChaseHandoff
import com.welbelix.solsaza.backup.BackupScheduleRegistrar
import com.welbelix.solsaza.backup.BackupScheduleRunner
import com.welbelix.solsaza.export.ClientRegistrySpreadsheetExportDialogs
import com.welbelix.solsaza.platform.rememberAndroidOnboardingScreenHosts
import com.welbelix.solsaza.platform.rememberAndroidQuoteEditorScreenHosts
import com.welbelix.solsaza.platform.rememberAndroidScheduleScreenHosts
import com.welbelix.solsaza.platform.rememberAndroidSettingsScreenHosts
import com.welbelix.solsaza.platform.rememberAndroidVaultScreenHosts
import com.solsaza.core.OpsDates
import com.solsaza.core.UserTier
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.QuoteDuplicateRegistry
import com.solsaza.logic.QuoteOrderNumber
import com.solsaza.logic.TierLimitGate
import com.solsaza.logic.backup.safBackupRunResultMessage
import com.solsaza.logic.navigation.AppRoute
import com.solsaza.ui.AppDateFormat
import com.solsaza.ui.UiCopy
import com.solsaza.ui.navigation.openNewQuoteEditorIfWithinTierLimit
import com.solsaza.ui.navigation.resolveClient
import com.solsaza.ui.navigation.showQuoteSaveFailedMessage
import com.solsaza.ui.shell.AppRouteShellContext
import com.solsaza.ui.shell.SolsaZaSharedRouteTree
import com.solsaza.ui.shell.QuoteEditorRouteBindings
import com.solsaza.ui.shell.SharedRouteTreeBindings
import com.solsaza.ui.shell.TodayRouteExtras
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun SolsaZaAndroidRouteTree(currentRoute: AppRoute, ctx: AppRouteShellContext, dataRevision: Int) {
    // Captured by the Today extras and by the quote editor bindings below, so those callbacks act
    // on the Context current at this composition.
    val context = LocalContext.current
    // Backup export runs on the IO dispatcher and passes force = true, so a manual export
    // runs even when no scheduled backup is due. The registrar is re-synced after the toast. The
    // third QuickBooks callback argument is unused.
    val todayExtras =
        TodayRouteExtras(
            onChaseArPayment = { quote, client -> ArChaseHandoff.sendSms(context, quote, client) },
            onRunScheduledBackup = {
                val outcome = withContext(Dispatchers.IO) { BackupScheduleRunner.run(context, force = true) }
                ctx.env.showToast(safBackupRunResultMessage(BackupScheduleRunner.toSafBackupRunResult(outcome)))
                BackupScheduleRegistrar.sync(context)
            },
            onShareQuickBooksEncrypted = { encryptedBytes, baseFileName, _ ->
                QuickBooksVaultShare.shareEncryptedPayload(
                    context = context,
                    payload = encryptedBytes,
                    baseFileName = baseFileName,
                    chooserTitle = "Send encrypted QuickBooks export",
                )
            },
        )
    // The shared tree passes the data manager's four callbacks by position.
    // AndroidDataManagerRoute maps them in order to back, return to dashboard, restore complete
    // and stress inject complete, so their order must match on both sides.
    SolsaZaSharedRouteTree(
        bindings =
            SharedRouteTreeBindings(
                rememberQuoteEditorHosts = { rememberAndroidQuoteEditorScreenHosts() },
                rememberScheduleScreenHosts = { rememberAndroidScheduleScreenHosts() },
                rememberSettingsScreenHosts = { rememberAndroidSettingsScreenHosts() },
                rememberVaultScreenHosts = { rememberAndroidVaultScreenHosts() },
                rememberOnboardingScreenHosts = { rememberAndroidOnboardingScreenHosts() },
                dataManagerContent = { route, routeCtx, tier, onFirst, onSecond, onThird, onFourth ->
                    AndroidDataManagerRoute(route, routeCtx, tier, onFirst, onSecond, onThird, onFourth)
                },
                dashboardAfterMount = {},
                todayRouteExtras = todayExtras,
                enableClientListSpreadsheetExport = true,
                clientListSpreadsheetExportHost = { step, onStep -> ClientRegistrySpreadsheetExportDialogs(step, onStep) },
                clientDetailContent = { route, routeCtx, revision, client, tier ->
                    androidClientDetailRoute(route, routeCtx, revision, client, tier)
                },
                quoteEditorBindings = androidQuoteEditorRouteBindings(context),
            ),
        currentRoute = currentRoute,
        ctx = ctx,
        dataRevision = dataRevision,
    )
}

/**
 * Photo deletion removes only photos whose linkedQuoteId equals the given quote, passing the
 * owning client's id to storage. A quote with no linked photos deletes nothing. Opening the client
 * profile rebuilds the editor route with the current snapshot and the same editorInstanceKey as
 * its pop route, so backing out of client detail reopens the editor with the in-progress quote.
 */
private fun androidQuoteEditorRouteBindings(context: Context) =
    QuoteEditorRouteBindings(
        navigateAfterSave = false,
        onDeleteJobPhotoFiles = { client, quoteId ->
            client.jobPhotos
                .filter { it.linkedQuoteId == quoteId }
                .forEach { JobPhotoStorage.deleteFile(context, client.id, it) }
        },
        onOpenClientProfile = { route, client, snapshot, ctx ->
            ctx.navigate(
                AppRoute.ClientDetail(
                    clientId = client.id,
                    fromQuotesTab = false,
                    popRoute = AppRoute.QuoteEditor(route.clientId, snapshot, route.popRoute, route.editorInstanceKey),
                ),
            )
        },
        onDuplicateAsNew = { route, client, source, ctx ->
            val tierState = ctx.billing.tierState.value as UserTier
            if (!TierLimitGate.canCreateNewActiveQuote(tierState)) {
                // When the tier gate refuses, the user only sees this message; no order number is
                // allocated and nothing is saved.
                ctx.env.showToast(
                    "You’ve reached your active quote limit on this plan. Upgrade under Settings → Your plan, or archive older quotes.",
                )
            } else {
                // The single allocated number serves both as the new quote's id and as the number
                // shown in the snackbar.
                val newOrderNumber = QuoteOrderNumber.allocateSevenDigitId()
                val duplicate =
                    QuoteDuplicateRegistry.duplicateAsNewDraft(
                        source = source,
                        client = client,
                        newQuoteId = newOrderNumber,
                        quoteDateIso = AppDateFormat.todayIsoForStorage(),
                    )
                // On a failed save the method stops after the failure message, with no data
                // refresh and no navigation.
                if (!ClientManager.saveFinalizedQuote(client.id, duplicate)) {
                    ctx.showQuoteSaveFailedMessage()
                } else {
                    // The refresh runs before the toast and the navigation, so lists already
                    // include the duplicate by the time the editor opens on it.
                    ctx.refreshDataAfterLocalClientMutation()
                    ctx.env.showToast(
                        UiCopy.Quote.duplicateAsNewQuoteSnackbar(newOrderNumber),
                    )
                    // The editor keeps the source editor's popRoute, so back leads where it would
                    // have led from the original quote. The fresh epoch-millis key gives the
                    // editor an instance distinct from the source quote's editor.
                    ctx.navigate(
                        AppRoute.QuoteEditor(
                            clientId = client.id,
                            initialQuote = duplicate,
                            popRoute = route.popRoute,
                            editorInstanceKey = OpsDates.epochMillisNow(),
                        ),
                    )
                }
            }
        },
    )

/**
 * Client detail screen for one client; its callbacks route back, into the quote editor, to the
 * schedule or home.
 */
@Composable
internal fun androidClientDetailRoute(
    route: AppRoute.ClientDetail,
    ctx: AppRouteShellContext,
    dataRevision: Int,
    client: BusinessClient,
    userTier: UserTier,
) {
    EditClientScreen(
        client = client,
        registryRevision = dataRevision,
        onBack = {
            when {
                // Precedence goes explicit popRoute first, then the quotes-tab flag, then the full
                // client list. For example, a detail screen opened from the quote editor carries a
                // popRoute and therefore returns to that editor.
                route.popRoute != null -> ctx.navigate(route.popRoute!!)
                // Coming from the quotes tab returns to the list filtered to clients that have
                // quotes.
                route.fromQuotesTab -> ctx.navigate(AppRoute.ClientList(onlyWithQuotes = true))
                else -> ctx.navigate(AppRoute.ClientList(onlyWithQuotes = false))
            }
        },
        onClientUpdated = { ctx.refreshDataAfterLocalClientMutation() },
        onQuoteAction = { updated, existing ->
            val saved = resolveClient(updated)
            val pop = AppRoute.ClientDetail(saved.id, route.fromQuotesTab, route.popRoute)
            if (existing == null) {
                // The pop route points back to this client detail and keeps its origin flag and
                // popRoute, so back from the editor restores the full chain. Only new quotes go
                // through the tier-limit check.
                ctx.openNewQuoteEditorIfWithinTierLimit(saved.id, OpsDates.epochMillisNow(), pop, userTier)
            } else {
                // An existing quote opens directly with no tier check, since editing does not add
                // an active quote.
                ctx.navigate(AppRoute.QuoteEditor(saved.id, existing, pop))
            }
        },
        onReturnToDashboard = { ctx.goHome() },
        onOpenSchedule = { ctx.navigate(AppRoute.Schedule(client.id)) },
    )
}

/**
 * Thin adapter that hands the named callbacks and tier to DataManagerScreen.
 */
@Composable
internal fun AndroidDataManagerRoute(
    route: AppRoute.DataManager,
    ctx: AppRouteShellContext,
    userTier: UserTier,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onRestoreComplete: () -> Unit,
    onStressInjectComplete: () -> Unit,
) {
    DataManagerScreen(
        onBack = onBack,
        onReturnToDashboard = onReturnToDashboard,
        userTier = userTier,
        onRestoreComplete = onRestoreComplete,
        onStressInjectComplete = onStressInjectComplete,
    )
}
