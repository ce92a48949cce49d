package com.solsaza.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.solsaza.core.FeatureManager
import com.solsaza.core.OpsDates
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.navigation.AppRoute
import com.solsaza.logic.onboarding.FirstRunGuidanceEngine
import com.solsaza.ui.navigation.advanceFirstRunSetupIfNeeded
import com.solsaza.ui.navigation.openNewQuoteEditorIfWithinTierLimit
import com.solsaza.ui.navigation.quoteDeleteReturnRoute
import com.solsaza.ui.navigation.resolveClient
import com.solsaza.ui.navigation.resolveClientById
import com.solsaza.ui.navigation.showQuoteSaveFailedMessage
import com.solsaza.ui.screens.QuoteEditorScreen
import com.solsaza.ui.screens.VaultScreen

// Identity vault and quote editor route content, plus the helpers behind
// their client and quote actions.

private fun readTier(state: State<UserTier>): UserTier = state.value

private fun readRegistryPersistSeq(state: State<Int>): Int = state.value

@Composable
private fun IdentityVaultContent(
    r: AppRoute,
    ctx: AppRouteShellContext,
) {
    // The route must be IdentityVault; any other route throws when back is pressed.
    VaultScreen(
        onBack = { ctx.navigate((r as AppRoute.IdentityVault).exitRoute) },
        onGoHome = { ctx.goHome() },
    )
}

private fun onClientAdded(
    ctx: AppRouteShellContext,
    r: AppRoute,
    currentTier: State<UserTier>,
    addedClient: BusinessClient?,
) {
    ctx.refreshDataAfterLocalClientMutation()
    if (addedClient != null) {
        val resolved = resolveClient(addedClient)
        // The new client becomes the first-quote target before first-run setup is checked.
        FirstRunGuidanceEngine.registerFirstQuoteTarget(resolved.id)
        // Client detail opens only when first-run setup does not advance.
        if (!advanceFirstRunSetupIfNeeded(ctx, currentTier.value)) {
            ctx.navigate(AppRoute.ClientDetail(resolved.id))
        }
    } else {
        // With no added client, return to the client list, keeping the add route's lead flag.
        ctx.navigate(AppRoute.ClientList(asLead = (r as AppRoute.AddClient).asLead))
    }
}

private fun onClientPicked(
    r: AppRoute,
    ctx: AppRouteShellContext,
    currentTier: State<UserTier>,
    client: BusinessClient,
    quote: Quote?,
) {
    val resolved = resolveClient(client)
    // Both branches pop back to this client detail, keeping its quotes-tab origin and pop route.
    val beforeQuote = AppRoute.ClientDetail(
        clientId = resolved.id,
        fromQuotesTab = (r as AppRoute.ClientDetail).fromQuotesTab,
        popRoute = r.popRoute,
    )
    if (quote == null) {
        // A null quote opens a new editor only if the tier's quote limit allows it.
        ctx.openNewQuoteEditorIfWithinTierLimit(
            clientId = resolved.id,
            now = OpsDates.epochMillisNow(),
            popRoute = beforeQuote,
            tier = currentTier.value,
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

@Composable
private fun QuoteEditorContent(
    r: AppRoute,
    lc: BusinessClient,
    ctx: AppRouteShellContext,
    liveQuote: Quote?,
    dataRevision: Int,
    quoteBindings: QuoteEditorRouteBindings,
    userTier: State<UserTier>,
) {
    val routeSpec = r as AppRoute.QuoteEditor
    QuoteEditorScreen(
        client = lc,
        quote = liveQuote,
        seedStarterLine = routeSpec.seedStarterLine,
        expenseRegistry = ctx.expenseRegistry,
        itemCatalogManager = ClientManager.itemCatalogManager?.takeIf {
            // The catalog is passed only when ITEM_CATALOG is enabled for the current tier;
            // otherwise the editor gets null.
            FeatureManager.isFeatureEnabled(P9Feature.ITEM_CATALOG, userTier.value)
        },
        dataRevision = dataRevision,
        onBack = { ctx.navigate(routeSpec.popRoute) },
        onGoHome = { ctx.goHome() },
        onSave = { updatedQuote ->
            if (!ClientManager.saveFinalizedQuote(lc.id, updatedQuote)) {
                // Returning false tells the editor the save failed. On success, data is refreshed
                // first, and the screen is left only when the bindings ask for it.
                showQuoteSaveFailedMessage(ctx)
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
                    quoteId = quoteId,
                    baseDate = OpsDates.epochMillisNow(),
                    popRoute = r,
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
                // Deletability is checked on the client's stored copy of the quote, falling back
                // to the editor's copy; a non-deletable quote removes nothing.
                ctx.env.showErrorDialog(
                    "Delete Failed",
                    "This quote can no longer be deleted. Archive it instead.",
                )
            } else {
                // Photo files are deleted first, then every job photo linked to this quote is
                // dropped from the client, and only then is the quote itself deleted.
                quoteBindings.onDeleteJobPhotoFiles(lc, quoteId)
                val trimmedPhotos = lc.jobPhotos.filter { it.linkedQuoteId != quoteId }
                // The client is written back only when at least one linked photo was removed.
                if (trimmedPhotos.size != lc.jobPhotos.size) {
                    ClientManager.updateClient(lc.copy(jobPhotos = trimmedPhotos))
                }
                ClientManager.deleteQuote(cid, quoteId)
                ctx.refreshDataAfterLocalClientMutation()
                // If the client no longer resolves after the delete and refresh, go home instead
                // of opening a client route.
                if (resolveClientById(cid) == null) {
                    ctx.goHome()
                } else {
                    ctx.navigate(
                        quoteDeleteReturnRoute(
                            clientId = cid,
                            quoteEditorPopRoute = routeSpec.popRoute,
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
