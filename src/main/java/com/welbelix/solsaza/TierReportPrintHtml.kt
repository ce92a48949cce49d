/*
 * Turns revenue metrics, expense entries and quote data into HTML fragments for printed reports,
 * with no page wrapper or styles of its own. Each public builder writes a title and a business
 * subtitle, then tables built through the row helper, which escapes both cells. Other text goes
 * through htmlEscape before it is appended. The insight builder reads the profile, client and
 * analytics singletons and hands off to one private section writer per report type. Money goes
 * through MoneyFormat, and the year shown comes from the device clock rather than from the data.
 */
package com.welbelix.solsaza

import com.welbelix.solsaza.ui.AppDateFormat
import com.welbelix.solsaza.ui.MoneyFormat
import com.solsaza.logic.AnalyticsEngine
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.FinancialReceivablesEngine
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.RevenueMetrics
import com.solsaza.logic.RevenueReportEngine
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.TaxSummaryEngine
import com.solsaza.logic.model.Money
import com.solsaza.logic.navigation.ReportType
import com.solsaza.ui.UiCopy
import java.util.Calendar

/**
 * HTML body builders for tier report printing. Escapes all user-sourced text.
 */
object TierReportPrintHtml {

    /**
     * Builds the business status report from one metrics snapshot; the goals, projections and
     * monthly sections appear only for premium metrics.
     */
    fun buildBusinessStatusPrintBody(metrics: RevenueMetrics): String {
        val fmt = MoneyFormat
        // A blank or whitespace-only business name falls back to a fixed label; the result is
        // escaped here and then appended directly, not through row.
        val business = htmlEscape(ProfileManager.profile.businessName.trim().ifBlank { "N78-Ops" })
        val reportTitle = htmlEscape("Business status")
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // The isPositive guard avoids dividing by a zero or negative total; for example, 2500
        // approved of 10000 quoted gives 25, and toInt truncates 33.9 to 33.
        val completionRate = if (!metrics.totalQuoted.isPositive()) {
            0
        } else {
            ((metrics.approvedRevenue.amountAsDouble / metrics.totalQuoted.amountAsDouble) * 100).toInt()
        }
        // Divides total quoted by client count, so no clients shows a zero amount instead of
        // dividing by zero.
        val avgQuote = if (metrics.clientCount > 0) {
            fmt.format(metrics.totalQuoted.div(metrics.clientCount))
        } else {
            fmt.format(Money.zero())
        }
        return buildString {
            append("<h1>").append(reportTitle).append("</h1>")
            append("<p class=\"sub\">").append(business).append(" · ").append(year).append("</p>")
            append("<h2>").append(htmlEscape("Financial summary")).append("</h2>")
            append("<table>")
            row("Total revenue", fmt.format(metrics.totalQuoted))
            row("Approved", fmt.format(metrics.approvedRevenue))
            row("Pending", fmt.format(metrics.pendingRevenue))
            append("</table>")
            append("<h2>").append(htmlEscape("Annual revenue goal")).append("</h2>")
            append("<table>")
            row("Annual revenue goal", fmt.format(metrics.revenueGoal))
            append("</table>")
            if (metrics.isPremium) {
                append("<h2>").append(htmlEscape("Goals & projections")).append("</h2>")
                append("<table>")
                row("Progress toward goal", "${metrics.goalPercentComplete.toInt()}% of goal")
                // Tax reserve and expenses are shown as a single summed row.
                row("Tax & expenses", fmt.format(metrics.taxLiabilityBuffer.plus(metrics.totalExpenses)))
                row("Net profit", fmt.format(metrics.netProfit))
                row("Year-end estimate", fmt.format(metrics.projectedYearEnd))
                row("Jobs to goal", metrics.jobsNeededForGoal.toString())
                append("</table>")
                // An empty monthly list leaves out the whole heading and table, not just the rows.
                if (metrics.monthlyRevenue.isNotEmpty()) {
                    append("<h2>").append(htmlEscape("Monthly revenue")).append("</h2>")
                    append("<table><thead><tr><th>Month</th><th class=\"n\">Amount</th></tr></thead><tbody>")
                    metrics.monthlyRevenue.forEach { mr ->
                        append("<tr><td>").append(htmlEscape(mr.month)).append("</td><td class=\"n\">")
                            .append(htmlEscape(fmt.format(mr.amount))).append("</td></tr>")
                    }
                    append("</tbody></table>")
                }
            }
            append("<h2>").append(htmlEscape("Performance")).append("</h2>")
            append("<table>")
            row("Active Clients", metrics.clientCount.toString())
            // Shows the approved-to-quoted ratio computed above, under a conversion label.
            row("Conversion Rate", "$completionRate%")
            row("Avg. Quote Value", avgQuote)
            append("</table>")
            append("<p class=\"sub\">").append(htmlEscape("Figures are estimates from your saved quotes and expenses. Not tax or legal advice.")).append("</p>")
        }
    }

    /**
     * Builds the expense ledger; the deductions total is passed in by the caller rather than
     * summed from the entries, so it can differ from the rows shown.
     */
    fun buildExpensePrintBody(entries: List<ExpenseRegistry.ExpenseEntry>, totalDeductionsRaw: Double): String {
        val fmt = MoneyFormat
        val business = htmlEscape(ProfileManager.profile.businessName.trim().ifBlank { "N78-Ops" })
        val reportTitle = htmlEscape("Expenses")
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // Orders the ledger newest first, by whatever ordering the date field's type defines.
        val rows = entries.sortedByDescending { it.date }
        return buildString {
            append("<h1>").append(reportTitle).append("</h1>")
            append("<p class=\"sub\">").append(business).append("</p>")
            append("<table>")
            row(UiCopy.Expense.totalDeductionsLabel(year), fmt.format(Money.fromDouble(totalDeductionsRaw)))
            append("</table>")
            append("<h2>").append(htmlEscape("Expense ledger")).append("</h2>")
            // With no entries, the totals table and the ledger heading are still written, followed
            // by a placeholder; return@buildString ends only the builder block, and what was
            // already appended is kept.
            if (rows.isEmpty()) {
                append("<p>").append(htmlEscape("(No entries)")).append("</p>")
                return@buildString
            }
            append("<table><thead><tr><th>Date</th><th>Vendor</th><th>Category</th><th>Description</th><th class=\"n\">Amount</th></tr></thead><tbody>")
            rows.forEach { e ->
                append("<tr><td>").append(htmlEscape(e.date)).append("</td><td>").append(htmlEscape(e.vendor)).append("</td><td>")
                    .append(htmlEscape(UiCopy.Expense.categoryDisplay(e.category.name)))
                    .append("</td><td>").append(htmlEscape(e.description)).append("</td><td class=\"n\">")
                    .append(htmlEscape(fmt.format(Money.fromDouble(e.rawAmount)))).append("</td></tr>")
            }
            append("</tbody></table>")
        }
    }

    /**
     * Builds one insight report chosen by reportType; the metrics and both quote lists are
     * computed up front for every type, even when the chosen section uses none of them.
     */
    fun buildInsightReportPrintBody(reportType: ReportType, expenseRegistry: ExpenseRegistry): String {
        val fmt = MoneyFormat
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val business = htmlEscape(ProfileManager.profile.businessName.trim().ifBlank { "N78-Ops" })
        // The title is the enum constant's name passed through the expense category display
        // mapping.
        val reportTitle = htmlEscape(UiCopy.Expense.categoryDisplay(reportType.name))
        val metrics = AnalyticsEngine(expenseRegistry).calculateMetrics()
        // Monthly revenue and YTD projection use this pipeline list, while the tax summary uses
        // every quote of every client.
        val metricsQuotes = RevenueReportEngine.metricsPipelineQuotes()
        val quotesForTax = ClientManager.getAllClients().flatMap { it.quotes }
        return buildString {
            append("<h1>").append(reportTitle).append("</h1>")
            append("<p class=\"sub\">").append(business).append(" · ").append(year).append("</p>")
            when (reportType) {
                ReportType.ACCOUNTS_RECEIVABLE -> {
                    appendAccountsReceivable(fmt)
                }
                ReportType.MONTHLY_REVENUE -> {
                    // The report year can differ from the calendar year; the table rows and the
                    // month breakdown below both use this reportYear.
                    val reportYear = RevenueReportEngine.defaultReportYear(metricsQuotes, year)
                    append("<table>")
                    row("Approved (all years)", fmt.format(RevenueReportEngine.allTimeApprovedTotal(metricsQuotes)))
                    row(UiCopy.InsightsHub.approvedInYear(reportYear), fmt.format(RevenueReportEngine.yearApprovedTotal(metricsQuotes, reportYear)))
                    append("</table>")
                    appendMonthlyRevenue(fmt, metricsQuotes, reportYear)
                }
                ReportType.TAX_LIABILITY_EXPORT -> appendTaxLiability(fmt, metrics, year)
                ReportType.YTD_PROJECTION -> appendYtdProjection(fmt, metrics, metricsQuotes, year)
                ReportType.GOAL_ACHIEVEMENT_LOG -> appendGoalLog(fmt, metrics)
                ReportType.TAX_SUMMARY -> appendTaxSummary(fmt, year, quotesForTax)
            }
            append("<p class=\"sub\">").append(htmlEscape("Figures are estimates from your saved quotes and expenses. Not tax or legal advice.")).append("</p>")
        }
    }

    /**
     * Writes only goal progress, the goal and jobs remaining, truncating the percentage.
     */
    private fun StringBuilder.appendGoalLog(fmt: MoneyFormat, metrics: RevenueMetrics) {
        append("<table>")
        row("Progress toward goal", "${metrics.goalPercentComplete.toInt()}%")
        row("Revenue goal", fmt.format(metrics.revenueGoal))
        row("Jobs to goal", metrics.jobsNeededForGoal.toString())
        append("</table>")
    }

    /**
     * Lists active receivables with a summed total first; nothing is written after the empty-state
     * message.
     */
    private fun StringBuilder.appendAccountsReceivable(fmt: MoneyFormat) {
        val rows = FinancialReceivablesEngine.listActiveReceivableRows(ClientManager.getAllClients())
        val dateStyle = ProfileManager.profile.dateDisplayStyle
        if (rows.isEmpty()) {
            append("<p>").append(htmlEscape("Nothing outstanding. Paid or open drafts won’t appear here.")).append("</p>")
            return
        }
        var total = Money.zero()
        // The total is the sum of each listed quote's grand total.
        rows.forEach { total = total.plus(it.quote.grandTotal) }
        append("<p><strong>").append(htmlEscape("Total outstanding")).append(":</strong> ")
            .append(htmlEscape(fmt.format(total))).append("</p>")
        append(
            "<table><thead><tr><th>Client / Quote</th><th class=\"n\">Amount</th><th>Status</th><th>Date</th></tr></thead><tbody>",
        )
        rows.forEach { row ->
            val q = row.quote
            val name = q.clientName.trim()
            // If the trimmed client name is empty, the quote id alone is shown; otherwise the row
            // reads name · id.
            val headline = htmlEscape(if (name.isEmpty()) q.quoteId else "$name · ${q.quoteId}")
            val status = htmlEscape(arQuoteStatusLabel(q))
            // Stored ISO dates are reformatted in the profile's chosen display style.
            val dateShown = htmlEscape(AppDateFormat.formatStoredIsoDateForDisplay(q.date, dateStyle))
            append("<tr><td>").append(headline).append("</td><td class=\"n\">")
                .append(htmlEscape(fmt.format(q.grandTotal))).append("</td><td>").append(status)
                .append("</td><td>").append(dateShown).append("</td></tr>")
        }
        append("</tbody></table>")
    }

    /**
     * Checks run in order, so an approved quote reads as approved even if it was also sent; only
     * unapproved, unsent quotes get the follow-up label.
     */
    private fun arQuoteStatusLabel(q: Quote): String = when {
        q.isApproved -> "Approved · unpaid"
        q.lastSentAt != null -> "Sent · awaiting payment"
        else -> "Locked · follow up"
    }

    private fun StringBuilder.appendMonthlyRevenue(fmt: MoneyFormat, quotes: List<Quote>, year: Int) {
        append("<h2>").append(htmlEscape("Revenue by month (paid date when collected, else approval date)")).append("</h2>")
        append("<table><thead><tr><th>Month</th><th class=\"n\">Amount</th></tr></thead><tbody>")
        // Each month label has the year appended, for example "Mar 2024"-style text built from
        // mr.month and year.
        RevenueReportEngine.monthlyBreakdown(quotes, year).forEach { mr ->
            append("<tr><td>").append(htmlEscape("${mr.month} $year")).append("</td><td class=\"n\">")
                .append(htmlEscape(fmt.format(mr.amount))).append("</td></tr>")
        }
        append("</tbody></table>")
    }

    /**
     * Shows approved revenue, the estimated tax reserve, deductions labelled for the given year,
     * and net profit, all taken from the metrics.
     */
    private fun StringBuilder.appendTaxLiability(fmt: MoneyFormat, metrics: RevenueMetrics, year: Int) {
        append("<table>")
        row("Approved", fmt.format(metrics.approvedRevenue))
        row("Tax reserve (est.)", fmt.format(metrics.taxLiabilityBuffer))
        row(UiCopy.Expense.totalDeductionsLabel(year), fmt.format(metrics.totalExpenses))
        row("Net profit", fmt.format(metrics.netProfit))
        append("</table>")
    }

    private fun StringBuilder.appendTaxSummary(fmt: MoneyFormat, year: Int, allQuotes: List<Quote>) {
        // The report's totals are doubles and are converted to Money before formatting.
        val report = TaxSummaryEngine.generateReport(year, allQuotes)
        append("<table>")
        row("Total revenue", fmt.format(Money.fromDouble(report.totalGross)))
        row("Sales tax collected", fmt.format(Money.fromDouble(report.totalTaxCollected)))
        row("Discounts", fmt.format(Money.fromDouble(report.totalDiscounts)))
        row("Quotes in year", report.projectCount.toString())
        append("</table>")
        append("<h2>").append(htmlEscape("Gross by month ($year)")).append("</h2>")
        append("<table><thead><tr><th>Month</th><th class=\"n\">Gross</th></tr></thead><tbody>")
        // Monthly breakdown is keyed by month number 1..12.
        listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec").forEachIndexed { i, label ->
            val v = report.monthlyBreakdown[i + 1] ?: 0.0
            append("<tr><td>").append(htmlEscape(label)).append("</td><td class=\"n\">")
                .append(htmlEscape(fmt.format(Money.fromDouble(v)))).append("</td></tr>")
        }
        append("</tbody></table>")
    }

    /**
     * Mixes metric-based projection values with a year-approved total recomputed from the given
     * quotes.
     */
    private fun StringBuilder.appendYtdProjection(fmt: MoneyFormat, metrics: RevenueMetrics, quotes: List<Quote>, year: Int) {
        append("<table>")
        row("Year-end estimate", fmt.format(metrics.projectedYearEnd))
        row("Daily average (YTD)", fmt.format(metrics.dailyVelocity))
        row("YTD approved", fmt.format(RevenueReportEngine.yearApprovedTotal(quotes, year)))
        append("</table>")
    }

    /**
     * Escapes both label and value, so callers must pass raw text; passing text that was already
     * escaped would escape it twice.
     */
    private fun StringBuilder.row(label: String, value: String) {
        append("<tr><td>").append(htmlEscape(label)).append("</td><td class=\"n\">").append(htmlEscape(value)).append("</td></tr>")
    }

    /**
     * This makes a single pass per character, so output from one call is never re-escaped, e.g.
     * "a<b&c" becomes "a&lt;b&amp;c". Single quotes pass through unchanged, so the output suits
     * element text and double-quoted attributes only.
     */
    private fun htmlEscape(s: String): String = buildString(s.length + 8) {
        // Appends character by character; only the four listed characters are replaced.
        s.forEach { c ->
            when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                else -> append(c)
            }
        }
    }
}
