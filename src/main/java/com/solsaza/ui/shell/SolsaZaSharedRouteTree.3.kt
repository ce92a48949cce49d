package com.solsaza.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import com.solsaza.core.OpsDates
import com.solsaza.logic.ClientManager
import com.solsaza.logic.TierLimitGate
import com.solsaza.logic.navigation.AppRoute
import com.solsaza.logic.quoteOpenedFromQuoteBuilder
import com.solsaza.ui.navigation.openNewQuoteEditorIfWithinTierLimit
import com.solsaza.ui.navigation.resolveClient
import com.solsaza.ui.screens.ClientRegistryScreen

// The client list route: its archive toggle, tier-limited add action and navigation
// callbacks.
@Composable
private fun sharedClientListRoute(
    bindings: SharedRouteTreeBindings,
    r: AppRoute.ClientList,
    ctx: AppRouteShellContext,
    dataRevision: Int,
) {
    // Collected as state so the client-limit and quote-limit checks below use the current plan
    // tier.
    val tier by ctx.billing.tierState.collectAsState()
    // Re-keyed on dataRevision, so every revision bump re-reads the persisted setting. Outside the
    // quotes view, or with no registry manager, it starts false.
    var showArchived by remember(dataRevision, r.onlyWithQuotes) {
        mutableStateOf(
            r.onlyWithQuotes &&
                ClientManager.registryManager?.settings?.showArchivedClientsAndQuotes == true
        )
    }
    ClientRegistryScreen(
        onBack = { ctx.goHome() },
        onHome = { ctx.goHome() },
        onOpenQuoteOrAddClient = {
            if (!TierLimitGate.canRegisterNewClient(tier)) {
                ctx.env.showToast(
                    "You’ve reached your client limit on this plan. Upgrade under Settings → Your plan to add more.",
                )
            } else {
                // The leads filter is carried into the add-client route.
                ctx.navigate(AppRoute.AddClient(r.onlyLeads))
            }
        },
        onClientRowOpen = { client ->
            val c = resolveClient(client)
            val qid = if (r.onlyWithQuotes) {
                // Only the quotes view focuses a quote. This is null when the client has no quote
                // opened from the quote builder.
                c.quoteOpenedFromQuoteBuilder()?.quoteId
            } else {
                null
            }
            ctx.navigate(
                AppRoute.Schedule(
                    clientIdFilter = c.id,
                    focusQuoteId = qid,
                    weekMonday = OpsDates.epochMillisNow(),
                    returnToClientList = AppRoute.ClientList(
                        onlyWithQuotes = r.onlyWithQuotes,
                        onlyLeads = r.onlyLeads,
                    ),
                ),
            )
        },
        onClientSelected = { client ->
            if (r.onlyWithQuotes) {
                val c = resolveClient(client)
                val latest = c.quoteOpenedFromQuoteBuilder()
                // A client with no builder quote gets a new quote, which is subject to the plan's
                // tier limit.
                if (latest == null) {
                    // The return route is the quotes list with the leads filter cleared, whatever
                    // onlyLeads was on entry.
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
                    // An existing builder quote opens directly, with no tier check.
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
                ctx.navigate(AppRoute.ClientDetail(resolveClient(client).id, false))
            }
        },
        onlyWithQuotes = r.onlyWithQuotes,
        onlyLeads = r.onlyLeads,
        dataRevision = dataRevision,
        showArchived = showArchived,
        onShowArchivedChange = {
            showArchived = it
            ClientManager.registryManager?.settings?.showArchivedClientsAndQuotes = it
            ctx.bumpDataRevision()
        },
        onArchivedClientMutated = { ctx.bumpDataRevision() },
        enableClientListSpreadsheetExport = bindings.enableClientListSpreadsheetExport,
        clientListSpreadsheetExportHost = bindings.clientListSpreadsheetExportHost,
    )
}
