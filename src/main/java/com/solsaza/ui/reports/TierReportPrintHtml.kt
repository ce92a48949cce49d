/*
 * Turns the profile, revenue metrics, expense entries, quotes and receivables into HTML fragments
 * for printing, with no html or body wrapper. Each public builder makes a single StringBuilder,
 * adds a heading and a sub line with the business name, then either writes its own tables or hands
 * the builder to a private append helper. The helpers add rows through row() and htmlEscape(), so
 * every label and value passes through the same escaping. The only shared state read here is
 * ProfileManager.profile, the client list and the current date, all fetched fresh on each call.
 */
package com.solsaza.ui.reports

import com.solsaza.core.OpsDates
import com.solsaza.logic.AnalyticsEngine
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.FinancialReceivablesEngine
import com.solsaza.logic.MoneyFormat
import com.solsaza.logic.ProfileDateFormat
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.RevenueMetrics
import com.solsaza.logic.RevenueReportEngine
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.TaxSummaryEngine
import com.solsaza.logic.model.Money
import com.solsaza.logic.navigation.ReportType
import com.solsaza.ui.UiCopy

/**
 * Builds inner HTML bodies for printable reports. User-controlled strings are escaped.
 */
object TierReportPrintHtml {

    /**
     * The sub line shows today's year, not a year taken from the metrics. If the business name is
     * blank after trimming, a fixed fallback name is printed instead.
     */
    fun buildBusinessStatusPrintBody(metrics: RevenueMetrics): String {
        val ds = ProfileManager.profile
        val businessName = ds.businessName.trim().ifBlank { "N78-Ops" }
        val reportYear = OpsDates.today().year
        // The rate is approved over quoted, and toInt drops the fraction: 750 approved of 1000
        // quoted gives 75, and 333 of 1000 gives 33. A zero or negative quoted total prints 0%
        // rather than dividing by zero.
        val conversionPct = if (metrics.totalQuoted.isPositive()) {
            (metrics.approvedRevenue.amountAsDouble / metrics.totalQuoted.amountAsDouble * 100.0).toInt()
        } else {
            0
        }
        // The average is totalQuoted divided by the client count, so 1000 quoted over 4 clients is
        // split four ways. With no clients it shows a zero amount, which avoids dividing by zero.
        val avgQuote = if (metrics.clientCount > 0) {
            MoneyFormat.format(metrics.totalQuoted.div(metrics.clientCount))
        } else {
            MoneyFormat.format(Money.zero())
        }
        val sb = StringBuilder()
        sb.append("<h1>").append(htmlEscape("Business status")).append("</h1>")
        sb.append("<p class=\"sub\">").append(htmlEscape(businessName)).append(" · ").append(reportYear).append("</p>")
        sb.append("<h2>").append(htmlEscape("Financial summary")).append("</h2>")
        sb.append("<table>")
        row(sb, "Total revenue", MoneyFormat.format(metrics.totalQuoted))
        row(sb, "Approved", MoneyFormat.format(metrics.approvedRevenue))
        row(sb, "Pending", MoneyFormat.format(metrics.pendingRevenue))
        sb.append("</table>")

        sb.append("<h2>").append(htmlEscape("Annual revenue goal")).append("</h2>")
        sb.append("<table>")
        row(sb, "Annual revenue goal", MoneyFormat.format(metrics.revenueGoal))
        sb.append("</table>")

        // The goals section and the monthly table are written only for premium metrics. The
        // financial, goal and performance tables appear in every case.
        if (metrics.isPremium) {
            sb.append("<h2>").append(htmlEscape("Goals & projections")).append("</h2>")
            sb.append("<table>")
            row(
                sb,
                "Progress toward goal",
                "${metrics.goalPercentComplete.toInt()}% of goal",
            )
            // This single row adds the tax reserve to the total expenses. The two figures are not
            // listed separately in this report.
            val expenseTotalLine = metrics.taxLiabilityBuffer.plus(metrics.totalExpenses)
            row(sb, "Tax & expenses", MoneyFormat.format(expenseTotalLine))
            row(sb, "Net profit", MoneyFormat.format(metrics.netProfit))
            row(sb, "Year-end estimate", MoneyFormat.format(metrics.projectedYearEnd))
            row(sb, "Jobs to goal", metrics.jobsNeededForGoal.toString())
            sb.append("</table>")
            if (metrics.monthlyRevenue.isNotEmpty()) {
                sb.append("<h2>").append(htmlEscape("Monthly revenue")).append("</h2>")
                sb.append("<table><thead><tr><th>Month</th><th class=\"n\">Amount</th></tr></thead><tbody>")
                // Month labels and amounts are printed as they come, in the order of
                // metrics.monthlyRevenue.
                metrics.monthlyRevenue.forEach { m ->
                    sb.append("<tr><td>")
                        .append(htmlEscape(m.month))
                        .append("</td><td class=\"n\">")
                        .append(htmlEscape(MoneyFormat.format(m.amount)))
                        .append("</td></tr>")
                }
                sb.append("</tbody></table>")
            }
        }

        sb.append("<h2>").append(htmlEscape("Performance")).append("</h2>")
        sb.append("<table>")
        row(sb, "Active Clients", metrics.clientCount.toString())
        row(sb, "Conversion Rate", "$conversionPct%")
        row(sb, "Avg. Quote Value", avgQuote)
        sb.append("</table>")
        sb.append("<p class=\"sub\">")
            .append(htmlEscape("Figures are estimates from your saved quotes and expenses. Not tax or legal advice."))
            .append("</p>")
        return sb.toString()
    }

    /**
     * The deductions row uses the caller's totalDeductionsRaw as it is. It is not summed from
     * entries, so it can differ from the ledger below.
     */
    fun buildExpensePrintBody(
        entries: List<ExpenseRegistry.ExpenseEntry>,
        totalDeductionsRaw: Double,
    ): String {
        val ds = ProfileManager.profile
        val businessName = ds.businessName.trim().ifBlank { "N78-Ops" }
        // The date is a String, so entries are sorted by text comparison, newest first. This
        // matches the real order only for zero-padded, year-first dates.
        val sorted = entries.sortedByDescending { it.date }
        val sb = StringBuilder()
        sb.append("<h1>").append(htmlEscape("Expenses")).append("</h1>")
        sb.append("<p class=\"sub\">").append(htmlEscape(businessName)).append("</p>")
        sb.append("<table>")
        row(
            sb,
            UiCopy.Expense.totalDeductionsLabel(OpsDates.today().year),
            MoneyFormat.format(Money.fromDouble(totalDeductionsRaw)),
        )
        sb.append("</table>")
        sb.append("<h2>").append(htmlEscape("Expense ledger")).append("</h2>")
        // With no entries the body ends after a placeholder paragraph, and no empty ledger table
        // is written.
        if (sorted.isEmpty()) {
            sb.append("<p>").append(htmlEscape("(No entries)")).append("</p>")
            return sb.toString()
        }
        sb.append("<table><thead><tr><th>Date</th><th>Vendor</th><th>Category</th><th>Description</th><th class=\"n\">Amount</th></tr></thead><tbody>")
        sorted.forEach { e ->
            sb.append("<tr><td>")
                .append(htmlEscape(e.date))
                .append("</td><td>")
                .append(htmlEscape(e.vendor))
                .append("</td><td>")
                .append(htmlEscape(UiCopy.Expense.categoryDisplay(e.category.name)))
                .append("</td><td>")
                .append(htmlEscape(e.description))
                .append("</td><td class=\"n\">")
                .append(htmlEscape(MoneyFormat.format(Money.fromDouble(e.rawAmount))))
                .append("</td></tr>")
        }
        sb.append("</tbody></table>")
        return sb.toString()
    }

    /**
     * Metrics, pipeline quotes and all client quotes are computed once, before the branch. Each
     * report type then uses only the subset it needs, and the receivables branch reads the clients
     * again by itself.
     */
    fun buildInsightReportPrintBody(
        reportType: ReportType,
        expenseRegistry: ExpenseRegistry,
    ): String {
        val year = OpsDates.today().year
        val businessName = ProfileManager.profile.businessName.trim().ifBlank { "N78-Ops" }
        val title = UiCopy.Expense.categoryDisplay(reportType.name)
        val analytics = AnalyticsEngine(expenseRegistry)
        val metrics = analytics.calculateMetrics()
        val metricsQuotes = RevenueReportEngine.metricsPipelineQuotes()
        val allQuotes = ClientManager.getAllClients().flatMap { it.quotes }
        val sb = StringBuilder()
        sb.append("<h1>").append(htmlEscape(title)).append("</h1>")
        sb.append("<p class=\"sub\">").append(htmlEscape(businessName)).append(" · ").append(year).append("</p>")

        when (reportType) {
            ReportType.ACCOUNTS_RECEIVABLE -> appendAccountsReceivable(sb)
            ReportType.MONTHLY_REVENUE -> {
                // The monthly report can cover a different year than the heading:
                // defaultReportYear picks it from the quotes, falling back to the current year
                // given here.
                val reportYear = RevenueReportEngine.defaultReportYear(metricsQuotes, year)
                sb.append("<table>")
                row(
                    sb,
                    "Approved (all years)",
                    MoneyFormat.format(RevenueReportEngine.allTimeApprovedTotal(metricsQuotes)),
                )
                row(
                    sb,
                    UiCopy.InsightsHub.approvedInYear(reportYear),
                    MoneyFormat.format(RevenueReportEngine.yearApprovedTotal(metricsQuotes, reportYear)),
                )
                sb.append("</table>")
                appendMonthlyRevenue(sb, metricsQuotes, reportYear)
            }
            ReportType.TAX_LIABILITY_EXPORT -> appendTaxLiability(sb, metrics, year)
            // The YTD and tax reports use today's year, not defaultReportYear, so their totals can
            // refer to a different year than the monthly revenue report.
            ReportType.YTD_PROJECTION -> appendYtdProjection(sb, metrics, metricsQuotes, year)
            ReportType.GOAL_ACHIEVEMENT_LOG -> appendGoalLog(sb, metrics)
            ReportType.TAX_SUMMARY -> appendTaxSummary(sb, year, allQuotes)
        }
        sb.append("<p class=\"sub\">")
            .append(htmlEscape("Figures are estimates from your saved quotes and expenses. Not tax or legal advice."))
            .append("</p>")
        return sb.toString()
    }

    private fun appendAccountsReceivable(sb: StringBuilder) {
        // When the receivables list is empty, only the notice is printed, with no total and no
        // table.
        val rows = FinancialReceivablesEngine.listActiveReceivableRows(ClientManager.getAllClients())
        val dateStyle = ProfileManager.profile.dateDisplayStyle
        if (rows.isEmpty()) {
            sb.append("<p>")
                .append(htmlEscape("Nothing outstanding. Paid or open drafts won’t appear here."))
                .append("</p>")
            return
        }
        // The total starts at zero and adds each row's quote grandTotal, so it always equals the
        // sum of the Amount column below.
        val total = rows.fold(Money.zero()) { acc, r -> acc.plus(r.quote.grandTotal) }
        sb.append("<p><strong>")
            .append(htmlEscape("Total outstanding"))
            .append(":</strong> ")
            .append(htmlEscape(MoneyFormat.format(total)))
            .append("</p>")
        sb.append("<table><thead><tr><th>Client / Quote</th><th class=\"n\">Amount</th><th>Status</th><th>Date</th></tr></thead><tbody>")
        rows.forEach { r ->
            val q = r.quote
            val name = q.clientName.trim()
            // If the client name is blank after trimming, only the quote id is shown. Otherwise
            // the name and id are joined with a middle dot, for example "North Yard · Q-12".
            val headline = if (name.isEmpty()) q.quoteId else "$name · ${q.quoteId}"
            sb.append("<tr><td>")
                .append(htmlEscape(headline))
                .append("</td><td class=\"n\">")
                .append(htmlEscape(MoneyFormat.format(q.grandTotal)))
                .append("</td><td>")
                .append(htmlEscape(arQuoteStatusLabel(q)))
                .append("</td><td>")
                .append(htmlEscape(ProfileDateFormat.formatStoredIsoDate(q.date, dateStyle)))
                .append("</td></tr>")
        }
        sb.append("</tbody></table>")
    }

    private fun appendGoalLog(sb: StringBuilder, metrics: RevenueMetrics) {
        sb.append("<table>")
        // Any fraction of the percentage is dropped, so 87.9 prints as 87%.
        row(sb, "Progress toward goal", "${metrics.goalPercentComplete.toInt()}%")
        row(sb, "Revenue goal", MoneyFormat.format(metrics.revenueGoal))
        row(sb, "Jobs to goal", metrics.jobsNeededForGoal.toString())
        sb.append("</table>")
    }

    private fun appendMonthlyRevenue(sb: StringBuilder, quotes: List<Quote>, year: Int) {
        sb.append("<h2>").append(htmlEscape("Revenue by month (paid date when collected, else approval date)")).append("</h2>")
        sb.append("<table><thead><tr><th>Month</th><th class=\"n\">Amount</th></tr></thead><tbody>")
        // Rows follow the order returned by monthlyBreakdown, and each label has the report year
        // appended so the year shows on every row.
        RevenueReportEngine.monthlyBreakdown(quotes, year).forEach { m ->
            sb.append("<tr><td>")
                .append(htmlEscape("${m.month} $year"))
                .append("</td><td class=\"n\">")
                .append(htmlEscape(MoneyFormat.format(m.amount)))
                .append("</td></tr>")
        }
        sb.append("</tbody></table>")
    }

    private fun appendTaxLiability(sb: StringBuilder, metrics: RevenueMetrics, year: Int) {
        sb.append("<table>")
        row(sb, "Approved", MoneyFormat.format(metrics.approvedRevenue))
        row(sb, "Tax reserve (est.)", MoneyFormat.format(metrics.taxLiabilityBuffer))
        row(sb, UiCopy.Expense.totalDeductionsLabel(year), MoneyFormat.format(metrics.totalExpenses))
        row(sb, "Net profit", MoneyFormat.format(metrics.netProfit))
        sb.append("</table>")
    }

    private fun appendTaxSummary(sb: StringBuilder, year: Int, allQuotes: List<Quote>) {
        val report = TaxSummaryEngine.generateReport(year, allQuotes)
        sb.append("<table>")
        // The tax summary report holds Double totals, which are converted to Money before
        // formatting.
        row(sb, "Total revenue", MoneyFormat.format(Money.fromDouble(report.totalGross)))
        row(sb, "Sales tax collected", MoneyFormat.format(Money.fromDouble(report.totalTaxCollected)))
        row(sb, "Discounts", MoneyFormat.format(Money.fromDouble(report.totalDiscounts)))
        row(sb, "Quotes in year", report.projectCount.toString())
        sb.append("</table>")
        sb.append("<h2>").append(htmlEscape("Gross by month ($year)")).append("</h2>")
        sb.append("<table><thead><tr><th>Month</th><th class=\"n\">Gross</th></tr></thead><tbody>")
        listOf(
            "Jan",
            "Feb",
            "Mar",
            "Apr",
            "May",
            "Jun",
            "Jul",
            "Aug",
            "Sep",
            "Oct",
            "Nov",
            "Dec",
        ).forEachIndexed { i, label ->
            // Breakdown is keyed by 1-based month number.
            val m = i + 1
            // A month missing from the breakdown prints a zero amount, so the table always has
            // exactly twelve rows, January first.
            val v = report.monthlyBreakdown[m] ?: 0.0
            sb.append("<tr><td>")
                .append(htmlEscape(label))
                .append("</td><td class=\"n\">")
                .append(htmlEscape(MoneyFormat.format(Money.fromDouble(v))))
                .append("</td></tr>")
        }
        sb.append("</tbody></table>")
    }

    private fun appendYtdProjection(
        sb: StringBuilder,
        metrics: RevenueMetrics,
        quotes: List<Quote>,
        year: Int,
    ) {
        sb.append("<table>")
        row(sb, "Year-end estimate", MoneyFormat.format(metrics.projectedYearEnd))
        // The daily average is formatted as money, the same way as the totals around it.
        row(sb, "Daily average (YTD)", MoneyFormat.format(metrics.dailyVelocity))
        row(sb, "YTD approved", MoneyFormat.format(RevenueReportEngine.yearApprovedTotal(quotes, year)))
        sb.append("</table>")
    }

    /**
     * The checks run in order. An approved quote is labeled approved even if it was sent. An
     * unapproved quote with a lastSentAt value reads as sent, and any other quote falls to the
     * last label.
     */
    private fun arQuoteStatusLabel(q: Quote): String =
        when {
            q.isApproved -> "Approved · unpaid"
            q.lastSentAt != null -> "Sent · awaiting payment"
            else -> "Locked · follow up"
        }

    /**
     * Only &, <, > and " are replaced, and every other character is copied as it is. For example,
     * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The extra 8 in the starting capacity leaves
     * room for a few entities before the buffer has to grow.
     */
    private fun htmlEscape(s: String): String =
        buildString(s.length + 8) {
            for (ch in s) {
                when (ch) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    else -> append(ch)
                }
            }
        }

    /**
     * Both the label and the value are escaped here, so callers must pass raw text. Text that is
     * already escaped would print its entities literally, for example "&amp;amp;".
     */
    private fun row(sb: StringBuilder, label: String, value: String) {
        // The value cell always gets the n class, the same class the amount columns use, so row
        // values line up with the amounts in the multi-column tables.
        sb.append("<tr><td>")
            .append(htmlEscape(label))
            .append("</td><td class=\"n\">")
            .append(htmlEscape(value))
            .append("</td></tr>")
    }
}
