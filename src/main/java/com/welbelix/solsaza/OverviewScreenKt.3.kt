package com.welbelix.solsaza

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.SolsaZaActionBar
import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.logic.OverviewHubEngine
import com.solsaza.logic.QuotePriorityEngine.TodayHubSectionId
import com.solsaza.logic.UtilityRegistry
import com.solsaza.registry.RegistryBackedInternalSettings

private fun LazyListScope.overviewTodayItems(
    settings: RegistryBackedInternalSettings?,
    taskSectionOrder: List<TodayHubSectionId>,
    assistedModeEnabled: Boolean,
    todayActionAnchor: TodayActionAnchor?,
    monthMoneyFlow: OverviewHubEngine.MonthMoneyFlowSnapshot,
    util: UtilityRegistry,
    todayHelpSheet: MutableState<Pair<String, String>?>,
    draftEstimates: List<OverviewHubEngine.WaitingQuote>,
    waiting: List<OverviewHubEngine.WaitingQuote>,
    approvedSchedule: List<OverviewHubEngine.WaitingQuote>,
    jobs: List<OverviewHubEngine.ScheduledJobToday>,
    unexportedCount: Int,
    qbExportStep: MutableState<Int>,
    clients: List<SolsaZaStorage.ClientRecord>,
    dialer: AppDialer,
    onOpenClient: (String) -> Unit,
    onOpenQuote: (clientId: String, quoteId: String) -> Unit,
    onOpenSchedule: (clientId: String, quoteId: String) -> Unit,
) {
    // This item is always added, even when the bar is hidden, so its key stays in the list whether
    // or not assisted mode or an anchor is present.
    item(key = "today_action_bar") {
        if (assistedModeEnabled && todayActionAnchor != null) {
            SolsaZaActionBar(
                label = todayActionAnchor.barLabel,
                onAction = {
                    onOpenQuote(todayActionAnchor.clientId, todayActionAnchor.quoteId)
                },
            )
        }
    }
    // Without an explicit key, this item is keyed by its position in the list.
    item {
        MonthMoneyFlowCard(
            snapshot = monthMoneyFlow,
            util = util,
            todayHelpSheet = todayHelpSheet,
        )
    }
    // The feature flag and settings are read while building the list, not inside the item. A
    // change in either only shows once this list content is rebuilt.
    if (settings != null && FeatureManager.isFeatureEnabled(P9Feature.TAX_CALCULATION)) {
        // The count is copied into a local so the item lambda closes over this value rather than
        // the parameter.
        val taxCardUnexportedCount = unexportedCount

        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = cardElevated),
                border = BorderStroke(1.dp, cardStroke),
            ) {
                // Because remember has no keys, this lambda keeps the todayHelpSheet it first
                // captured for as long as the item stays in composition.
                val onStatusHelpClick = remember {
                    { eli15: String ->
                        todayHelpSheet.value =
                            "Inside Contractor Intelligence" to eli15
                    }
                }
                // Because remember has no keys, this lambda keeps the first qbExportStep instance
                // it captured. It always sets the step to 2.
                val onQbReconcileClick = remember {
                    { qbExportStep.value = 2 }
                }
                ImportedStatusSummaryCard(
                    unexportedCount = taxCardUnexportedCount,
                    onStatusHelpClick = onStatusHelpClick,
                    onQbReconcileClick = onQbReconcileClick,
                )
            }
        }
    }
    // Sections are emitted in the order of taskSectionOrder. Each id should appear at most once,
    // because repeating one would emit its fixed keys twice and LazyColumn rejects duplicate keys.
    taskSectionOrder.forEach { sectionId ->
        when (sectionId) {
            // Empty and non-empty states use different keys, so switching between them replaces
            // the item instead of reusing it.
            TodayHubSectionId.Drafts ->
                if (draftEstimates.isEmpty()) {
                    item(key = "today_drafts_empty") {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(0.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            val titleText = "Estimate drafts to finish"
                            // The title is a constant, so remembering the lambda without keys
                            // keeps the help text in step with the heading.
                            val onHelp = remember {
                                {
                                    todayHelpSheet.value =
                                        titleText to
                                            "Unsent drafts live under Clients or Quotes until you lock and send."
                                }
                            }
                            SectionTitleWithHelp(
                                title = titleText,
                                helpContentDescription = "Help: estimate drafts to finish",
                                false,
                                onHelp,
                            )
                            EmptyLineUnderSection("No open estimate drafts.")
                        }
                    }
                } else {
                    item(key = "today_drafts_title") {
                        val helpTitle = "Estimate drafts to finish"
                        val onHelp = remember {
                            {
                                todayHelpSheet.value =
                                    helpTitle to
                                        "Unsent drafts live under Clients or Quotes until you lock and send."
                            }
                        }
                        SectionTitleWithHelp(
                            title = helpTitle,
                            helpContentDescription = "Help: estimate drafts to finish",
                            onHelp = onHelp,
                        )
                    }
                    // The "draft-" prefix keeps these keys apart from the waiting and approved
                    // rows, so one quote can sit in several lists without a key clash. Within this
                    // list each client/quote pair must be unique.
                    items(
                        draftEstimates,
                        key = { "draft-${it.clientId}-${it.quote.quoteId}" },
                    ) { row ->
                        TodayPipelineQuoteRow(
                            row = row,
                            onOpenClient = onOpenClient,
                            onOpenQuote = onOpenQuote,
                            onOpenSchedule = onOpenSchedule,
                            emphasizeWaiting = false,
                            clients = clients,
                            dialer = dialer,
                        )
                    }
                }
            TodayHubSectionId.Waiting ->
                if (waiting.isEmpty()) {
                    item(key = "today_waiting_empty") {
                        EmptyLineUnderSection("No estimates in Saved / Sent / Viewed yet.")
                    }
                } else {
                    item(key = "today_waiting_title") {
                        SectionTitle("Waiting on signature")
                    }
                    // The "wait-" prefix separates these keys from drafts and approved rows that
                    // may hold the same quote.
                    items(waiting, key = { "wait-${it.clientId}-${it.quote.quoteId}" }) { row ->
                        TodayPipelineQuoteRow(
                            row = row,
                            onOpenClient = onOpenClient,
                            onOpenQuote = onOpenQuote,
                            onOpenSchedule = onOpenSchedule,
                            emphasizeWaiting = true,
                            clients = clients,
                            dialer = dialer,
                        )
                    }
                }
            // An empty approved list adds no title and no empty-state line, so the section
            // disappears entirely.
            TodayHubSectionId.ApprovedSchedule ->
                if (approvedSchedule.isNotEmpty()) {
                    // The "approved-" prefix keeps these keys distinct from the other quote lists.
                    items(approvedSchedule, key = { "approved-${it.clientId}-${it.quote.quoteId}" }) { row ->
                        TodayPipelineQuoteRow(
                            row = row,
                            onOpenClient = onOpenClient,
                            onOpenQuote = onOpenQuote,
                            onOpenSchedule = onOpenSchedule,
                            emphasizeWaiting = false,
                            title = "Approved job",
                            showApprovedBadge = true,
                            clients = clients,
                            dialer = dialer,
                        )
                    }
                }
            TodayHubSectionId.JobsToday ->
                if (jobs.isEmpty()) {
                    item(key = "today_jobs_empty") {
                        EmptyLineUnderSection(
                            "Nothing dated for this calendar day in Schedule (visits link from quotes).",
                        )
                    }
                } else {
                    item(key = "today_jobs_title") {
                        SectionTitle("Scheduled jobs today")
                    }
                    // Jobs are keyed on the job's own clientId and quoteId, so two jobs for the
                    // same quote in one list would share a key.
                    items(jobs, key = { "job-${it.clientId}-${it.quoteId}" }) { item ->
                        ElevatedTaskRow(
                            onClick = { onOpenClient(item.clientId) },
                            trailing = {
                                SolsaZaActionBar(
                                    label = "Schedule",
                                    onAction = { onOpenSchedule(item.clientId, item.quoteId) },
                                )
                            },
                            content = {
                                Text(
                                    item.title,
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    item.clientName,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = SolsaZaStroke,
                                    modifier = Modifier.padding(top = 2.dp),
                                )
                                (item.detail?.takeIf { it.isNotBlank() })?.let { d ->
                                    Text(
                                        d,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = SolsaZaStroke,
                                        modifier = Modifier.padding(top = 4.dp),
                                    )
                                }
                            },
                        )
                    }
                }
        }
    }
}
