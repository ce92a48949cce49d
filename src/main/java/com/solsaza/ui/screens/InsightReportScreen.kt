/*
 * Renders the insight report chosen by reportType, reading its figures from the client, quote and
 * expense engines and caching them under remember keys tied to dataRevision. The tax summary type
 * is handed off entirely to TaxSummaryScreen. Every other type gets a scaffold with a print action
 * and a scrolling column, whose content is picked by a when over the report type. The accounts
 * receivable branch lists outstanding quotes with actions that call back into the host, and the
 * tax liability branch builds a plain-text snapshot for export; two private helpers, a card and a
 * label/value row, give all reports the same layout.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.core.OpsDates
import com.solsaza.export.ProtectedExportPassword
import com.solsaza.logic.AnalyticsEngine
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.FinancialReceivablesEngine
import com.solsaza.logic.MoneyFormat
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.RevenueReportEngine
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.TaxSummaryEngine
import com.solsaza.logic.navigation.ReportType
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.UiCopy
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.graphiteText
import com.solsaza.ui.reports.TierReportPrintHtml
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes
import com.welbelix.solsaza.ui.TaxSummaryScreen

/**
 * One insight report, built from the current clients, quotes and [expenseRegistry]; figures are
 * read again when [dataRevision] changes. The platform supplies printing ([printHtml] gets a job
 * name and the report body from TierReportPrintHtml), the receivables chase ([sendSms] is
 * false when the client has no phone; [sendEmail]) and the password-protected tax snapshot export ([exportSnapshot] gets the text and
 * its year); [notifyMissingMasterPassword] runs instead of the export when no master password is
 * set. The tax summary report is shown by [TaxSummaryScreen].
 */
@Composable
fun InsightReportScreen(
    reportType: ReportType,
    dataRevision: Int,
    expenseRegistry: ExpenseRegistry,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onOpenClient: (String) -> Unit,
    printHtml: (String, String) -> Unit,
    sendSms: (Quote, BusinessClient) -> Boolean,
    sendEmail: (Quote, BusinessClient) -> Unit,
    exportSnapshot: (String, Int) -> Unit,
    notifyMissingMasterPassword: () -> Unit,
) {
    // The calendar year from OpsDates drives the tax summary, the default revenue year, the
    // deductions label and the exported snapshot.
    val year = OpsDates.today().year
    // The tax summary returns early, so the scaffold, print action and disclaimer below do not
    // apply to it.
    if (reportType == ReportType.TAX_SUMMARY) {
        // Rebuilt only when dataRevision or the year changes; the quotes of all clients are
        // flattened into one list for the engine.
        val report = remember(dataRevision, year) {
            TaxSummaryEngine.generateReport(year, ClientManager.getAllClients().flatMap { it.quotes })
        }
        TaxSummaryScreen(report = report, onBack = onBack, onReturnToDashboard = onReturnToDashboard)
        return
    }
    // The title is the report type's enum name run through the expense category display mapping,
    // and it also names the print job.
    val title = UiCopy.Expense.categoryDisplay(reportType.name)
    // Metrics are recomputed when dataRevision changes or a different expenseRegistry is passed;
    // other changes are not picked up until the revision bumps.
    val metrics = remember(dataRevision, expenseRegistry) { AnalyticsEngine(expenseRegistry).calculateMetrics() }
    // This is the quote list that every revenue figure below is computed from, and it refreshes
    // only when dataRevision changes.
    val metricsQuotes = remember(dataRevision) { RevenueReportEngine.metricsPipelineQuotes() }
    // The print action rebuilds the report body from reportType and expenseRegistry at tap time,
    // apart from the figures cached above.
    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = title,
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack,
                actions = {
                    IconButton(
                        onClick = {
                            printHtml(
                                "N78-Ops — $title",
                                TierReportPrintHtml.buildInsightReportPrintBody(reportType, expenseRegistry),
                            )
                        },
                    ) {
                        Icon(Icons.Default.Print, contentDescription = UiCopy.Actions.print)
                    }
                },
            )
        },
    ) { padding ->
        ProfessionalBackground {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each branch composes only its own report, and state remembered inside a branch
                // lives only while that branch is on screen.
                when (reportType) {
                    ReportType.ACCOUNTS_RECEIVABLE -> AccountsReceivableReport(dataRevision, onOpenClient, sendSms, sendEmail)
                    ReportType.MONTHLY_REVENUE -> {
                        // Keyed on dataRevision, so any data change resets the picked year to the
                        // engine's default.
                        var reportYear by remember(dataRevision) {
                            mutableStateOf(RevenueReportEngine.defaultReportYear(metricsQuotes, year))
                        }
                        // Not keyed, so the menu's open state survives data changes.
                        var yearMenuOpen by remember { mutableStateOf(false) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(UiCopy.InsightsHub.selectReportYear, color = textDim, fontSize = AppTextSizes.sm)
                            TextButton(onClick = { yearMenuOpen = true }) { Text(reportYear.toString()) }
                            // distinct keeps the first occurrence, so the current year is always
                            // listed first. For example, if the engine returns the current year
                            // and the one before, the list starts as current, current, previous,
                            // and distinct leaves current, previous.
                            DropdownMenu(expanded = yearMenuOpen, onDismissRequest = { yearMenuOpen = false }) {
                                // The current year is always offered, even before it has revenue.
                                (listOf(year) + RevenueReportEngine.yearsWithApprovedRevenue(metricsQuotes, year))
                                    .distinct()
                                    .forEach { y ->
                                        DropdownMenuItem(
                                            text = { Text(y.toString()) },
                                            onClick = { reportYear = y; yearMenuOpen = false },
                                        )
                                    }
                            }
                        }
                        // The all-time total ignores the picked year; only the second row and the
                        // monthly card follow reportYear.
                        ReportCard(null) {
                            ReportRow("Approved (all years)", MoneyFormat.format(RevenueReportEngine.allTimeApprovedTotal(metricsQuotes)))
                            ReportRow(
                                UiCopy.InsightsHub.approvedInYear(reportYear),
                                MoneyFormat.format(RevenueReportEngine.yearApprovedTotal(metricsQuotes, reportYear)),
                            )
                        }
                        // Shows one row per month the engine returns, labeled with the month and
                        // the picked year.
                        ReportCard(UiCopy.InsightsHub.approvedRevenueByMonth) {
                            RevenueReportEngine.monthlyBreakdown(metricsQuotes, reportYear).forEach { m ->
                                ReportRow("${m.month} $reportYear", MoneyFormat.format(m.amount))
                            }
                        }
                    }
                    // These figures come from the AnalyticsEngine metrics rather than
                    // RevenueReportEngine, and the snapshot below repeats them.
                    ReportType.TAX_LIABILITY_EXPORT -> {
                        ReportCard(null) {
                            ReportRow("Approved", MoneyFormat.format(metrics.approvedRevenue))
                            ReportRow(UiCopy.InsightsHub.taxReserveEstimate, MoneyFormat.format(metrics.taxLiabilityBuffer))
                            ReportRow(UiCopy.Expense.totalDeductionsLabel(year), MoneyFormat.format(metrics.totalExpenses))
                            ReportRow("Net profit", MoneyFormat.format(metrics.netProfit))
                        }
                        TextButton(
                            onClick = {
                                // Same lines as the tax liability snapshot of the export bundle.
                                if (ProtectedExportPassword.masterPassword() == null) {
                                    // With no master password the export is not attempted, and the
                                    // host only gets the notification.
                                    notifyMissingMasterPassword()
                                } else {
                                    // A blank or whitespace-only business name falls back to the
                                    // fixed app name.
                                    val business = ProfileManager.profile.businessName.ifBlank { "N78-Ops" }
                                    // Builds five lines, each ended by appendLine, with the four
                                    // amounts formatted by MoneyFormat.
                                    val snapshot = buildString {
                                        appendLine("$business — Tax liability snapshot ($year)")
                                        appendLine("Approved: ${MoneyFormat.format(metrics.approvedRevenue)}")
                                        appendLine("Tax reserve estimate: ${MoneyFormat.format(metrics.taxLiabilityBuffer)}")
                                        appendLine("Total deductions: ${MoneyFormat.format(metrics.totalExpenses)}")
                                        appendLine("Net profit: ${MoneyFormat.format(metrics.netProfit)}")
                                    }
                                    // The snapshot always carries the current year, not the year
                                    // picked in the revenue report.
                                    exportSnapshot(snapshot, year)
                                }
                            },
                        ) {
                            Text(UiCopy.InsightsHub.shareTaxSnapshot)
                        }
                    }
                    // The year-end estimate and daily average come from metrics, while the
                    // year-to-date total comes from RevenueReportEngine for the current year.
                    ReportType.YTD_PROJECTION -> ReportCard(null) {
                        ReportRow("Year-end estimate", MoneyFormat.format(metrics.projectedYearEnd))
                        ReportRow(UiCopy.InsightsHub.dailyAverageYtd, MoneyFormat.format(metrics.dailyVelocity))
                        ReportRow(UiCopy.InsightsHub.ytdApprovedLabel, MoneyFormat.format(RevenueReportEngine.yearApprovedTotal(metricsQuotes, year)))
                    }
                    ReportType.GOAL_ACHIEVEMENT_LOG -> ReportCard(null) {
                        // toInt truncates, so 66.9 percent is shown as 66%.
                        ReportRow("Progress toward goal", "${metrics.goalPercentComplete.toInt()}%")
                        // The bar takes a fraction. A value of 130 percent becomes 1.3 and is
                        // clamped to 1, and a negative value is clamped to 0, while the label
                        // above still shows the raw percentage.
                        LinearProgressIndicator(
                            progress = { (metrics.goalPercentComplete / 100.0).toFloat().coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                            color = cobaltPrimary,
                        )
                        ReportRow(UiCopy.InsightsHub.revenueGoalAmount, MoneyFormat.format(metrics.revenueGoal))
                        ReportRow("Jobs to goal", metrics.jobsNeededForGoal.toString())
                    }
                    // Never reached because the tax summary returned earlier; this branch makes
                    // the when cover every report type.
                    ReportType.TAX_SUMMARY -> Unit
                }
                // Shown under every report in this column, including an empty receivables list,
                // because that branch returns only from its own composable.
                Text(UiCopy.InsightsHub.taxExportDisclaimer, color = textDim, fontSize = AppTextSizes.caption)
            }
        }
    }
}

// Locked, unpaid quotes of active clients, newest first, each with open-client and chase actions.
@Composable
private fun AccountsReceivableReport(
    dataRevision: Int,
    onOpenClient: (String) -> Unit,
    sendSms: (Quote, BusinessClient) -> Boolean,
    sendEmail: (Quote, BusinessClient) -> Unit,
) {
    // The environment supplies the toast shown when a text message cannot be sent.
    val env = LocalEnv.current
    // Clients are reloaded only when dataRevision changes, and the rows are rebuilt whenever that
    // list changes.
    val clients = remember(dataRevision) { ClientManager.getAllClients() }
    val rows = remember(clients) { FinancialReceivablesEngine.listActiveReceivableRows(clients) }
    var showHelp by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(UiCopy.InsightsHub.accountsReceivableIntro, modifier = Modifier.weight(1f), color = textDim, fontSize = AppTextSizes.sm)
        IconButton(onClick = { showHelp = true }) {
            Icon(
                Icons.AutoMirrored.Filled.HelpOutline,
                contentDescription = UiCopy.InsightsHub.accountsReceivableHelpIconContentDescription,
                tint = cobaltPrimary,
            )
        }
    }
    // The help dialog reuses the intro text as its body under its own title.
    if (showHelp) {
        SolsaZaHelpSheetDialog(
            { showHelp = false },
            UiCopy.InsightsHub.accountsReceivableHelpDialogTitle,
            UiCopy.InsightsHub.accountsReceivableIntro,
        )
    }
    // With no rows, only the intro and the empty message show, and the total card is skipped.
    if (rows.isEmpty()) {
        Text(UiCopy.InsightsHub.accountsReceivableEmpty, color = graphiteText, fontSize = AppTextSizes.sm)
        return
    }
    ReportCard(null) {
        // The engine sums the total from the client list, separately from the rows below.
        ReportRow(UiCopy.InsightsHub.accountsReceivableTotal, MoneyFormat.format(FinancialReceivablesEngine.sumActiveReceivables(clients)))
    }
    rows.forEach { row ->
        val q = row.quote
        // Null when no loaded client has the row's ID; that case is handled at the chase buttons.
        val client = clients.firstOrNull { it.id == row.clientId }
        val name = q.clientName.trim()
        // The heading is the trimmed client name and the quote ID joined by a middle dot, or the
        // quote ID alone when the name is blank.
        ReportCard(if (name.isEmpty()) q.quoteId else "$name · ${q.quoteId}") {
            // Each row shows the quote's outstanding receivable.
            ReportRow("Amount", MoneyFormat.format(q.outstandingReceivable))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Open client passes the row's client ID even when no client record was found.
                TextButton(onClick = { onOpenClient(row.clientId) }) { Text("Open client") }
                // The chase actions need the client record; a row whose client is gone offers only
                // the open action.
                if (client != null) {
                    TextButton(
                        onClick = {
                            // sendSms reports false only when the client has no phone digits.
                            if (!sendSms(q, client)) env.showToast("No phone number on file for this client.")
                        },
                    ) { Text("Text") }
                    // Email returns no result to check, so it never shows a toast.
                    TextButton(onClick = { sendEmail(q, client) }) { Text("Email") }
                }
            }
        }
    }
}

/**
 * Draws a full-width outlined card with an optional heading; callers pass null to leave the
 * heading out.
 */
@Composable
private fun ReportCard(heading: String?, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (heading != null) {
                Text(heading, color = cobaltPrimary, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
            }
            content()
        }
    }
}

@Composable
private fun ReportRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes all spare width, which pushes the value to the right end of the row.
        Text(label, modifier = Modifier.weight(1f), color = textDim, fontSize = AppTextSizes.sm)
        Text(value, color = graphiteText, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
    }
}
