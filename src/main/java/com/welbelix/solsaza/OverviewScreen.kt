package com.welbelix.solsaza

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.OverviewHubEngine
import com.solsaza.logic.UtilityRegistry
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.export.IncrementalExportEngine
import com.solsaza.registry.RegistryBackedInternalSettings

@Composable
fun OverviewScreen(
    dataRevision: Int,
    expenseRegistry: ExpenseRegistry,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onOpenClient: (String) -> Unit,
    onOpenQuote: (String, String) -> Unit,
    onOpenSchedule: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val dialer = remember(context) { AppDialer(context) }
    val util = remember { UtilityRegistry() }
    val mgr = remember(dataRevision) { ClientManager.getRegistryManager() }
    val settings = remember(dataRevision, mgr) { mgr?.let { RegistryBackedInternalSettings(it) } }
    // When there is no registry manager, assisted mode counts as enabled.
    val assistedModeEnabled = mgr?.settings?.enableAssistedMode ?: true

    // The key is fixed until dataRevision changes, so it does not roll over at midnight on its
    // own.
    val todayKey = remember(dataRevision) { OverviewHubEngine.todayDateKey() }
    val clients = remember(dataRevision) { ClientManager.getAllClients() }
    val monthFlow = remember(dataRevision) {
        OverviewHubEngine.monthMoneyFlowSnapshot(clients, expenseRegistry.allEntries)
    }

    // Kept as mutable state and handed to OverviewContent so an export can move the timestamp
    // forward. A new dataRevision or settings resets it from storage, or to 0 when there is no
    // registry manager.
    val lastExportTsState = remember(dataRevision, settings) {
        mutableLongStateOf(settings?.lastExportTimestamp ?: 0L)
    }
    // Reading longValue here subscribes this composable, so when OverviewContent writes a new
    // export time, unexportedData is recomputed.
    val lastExportTsRef = lastExportTsState.longValue

    val unexportedData = remember(lastExportTsRef, dataRevision, clients, expenseRegistry) {
        IncrementalExportEngine.getUnexportedRecords(lastExportTsRef, clients, expenseRegistry.allEntries)
    }
    val unexportedCount = unexportedData.unexportedQuotes.size + unexportedData.unexportedExpenses.size

    var todayHelpSheet by remember { mutableStateOf<Any?>(null) }
    var qbExportStep by remember { mutableStateOf(OverviewQbExportStep.None) }

    val drafts = remember(dataRevision) { OverviewHubEngine.openEstimateDrafts(clients) }
    val todayJobs = remember(dataRevision, todayKey) {
        OverviewHubEngine.scheduledJobsToday(clients, todayKey)
    }
    val waiting = remember(dataRevision) { OverviewHubEngine.waitingOnClient(clients) }
    val approved = remember(dataRevision) { OverviewHubEngine.approvedScheduleNext(clients) }
    val overviewTaskOrder = remember(dataRevision, drafts, waiting, approved, todayJobs, clients, todayKey) {
        OverviewHubEngine.todayTaskSectionOrder(drafts, waiting, approved, todayJobs, clients, todayKey)
    }
    // The highest-priority quote across all of today's sections anchors the action bar.
    val todayActionAnchor = remember(dataRevision, drafts, waiting, approved, todayJobs, clients, todayKey) {
        data class Pick(val cid: String, val q: Quote)
        val picks = buildList {
            drafts.forEach { add(Pick(it.clientId, it.quote)) }
            waiting.forEach { add(Pick(it.clientId, it.quote)) }
            approved.forEach { add(Pick(it.clientId, it.quote)) }
            /**
             * Jobs carry only ids. A job whose client or quote can't be found is skipped.
             */
            for (j in todayJobs) {
                val q = clients.find { it.id == j.clientId }?.quotes?.find { it.quoteId == j.quoteId }
                    ?: continue
                add(Pick(j.clientId, q))
            }
        }
        // maxByOrNull keeps the first of equal scores, so ties go to drafts, then waiting, then
        // approved, then today's jobs. It returns null when every list is empty.
        val best = picks.maxByOrNull { OverviewHubEngine.quotePriorityScore(it.q, todayKey) }
        val barLab = best?.let { barLabelForQuote(it.q) }
        // If the top pick has no bar label, there is no anchor at all. The next-best pick is never
        // tried.
        if (best != null && barLab != null) {
            TodayActionAnchor(best.cid, best.q.quoteId, barLab)
        } else {
            null
        }
    }

    Scaffold(
        topBar = {
            OverviewTopBar(
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack,
                helpSheet = todayHelpSheet
            )
        },
        content = { padding ->
            OverviewContent(
                settings = settings,
                context = context,
                data = unexportedData,
                lastExportTimestamp = lastExportTsState,
                qbExportStep = qbExportStep,
                helpSheet = todayHelpSheet,
                assistedModeEnabled = assistedModeEnabled,
                todayActionAnchor = todayActionAnchor,
                onOpenQuote = onOpenQuote,
                monthMoneyFlow = monthFlow,
                util = util,
                unexportedCount = unexportedCount,
                taskSectionOrder = overviewTaskOrder,
                draftEstimates = drafts,
                clients = clients,
                onOpenClient = onOpenClient,
                onOpenSchedule = onOpenSchedule,
                dialer = dialer,
                waiting = waiting,
                approvedSchedule = approved,
                jobs = todayJobs,
                paddingValues = padding
            )
        }
    )
}
