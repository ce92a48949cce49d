/*
 * Builds one RevenueMetrics snapshot per calculateMetrics call from non-archived clients, the
 * quotes RevenueReportEngine supplies for metrics, the stored revenue goal and optional expense
 * records. Entitlements are read first. Totals, the goal and the chart year are filled for every
 * tier. Velocity, projection, goal progress, jobs needed, tax buffer, expenses and the monthly
 * series come only from the premium branch. TaxLogic is built once from the injected
 * TaxConfiguration, and a null expense registry counts as zero deductions.
 */
package com.solsaza.logic

import com.solsaza.core.EntitlementsHolder
import com.solsaza.core.P9Feature
import com.solsaza.logic.billing.TaxConfiguration
import com.solsaza.logic.model.Money
import kotlin.math.ceil
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Dashboard and tax-planning math: consumes domain objects and returns numbers for UI and diagnostics.
 *
 * - [EntitlementsHolder] tier and [P9Feature.ADVANCED_ANALYTICS] decide whether intelligence
 *   fields (projection, goal progress, tax buffer, expenses, monthly breakdown) are populated.
 * - When `!isPremium`, the totals are still computed; intelligence fields stay zeroed.
 */
class AnalyticsEngine(
    private val expenseRegistry: ExpenseRegistry? = null,
    private val taxConfig: TaxConfiguration = TaxConfiguration()
) {
    private val taxLogic = TaxLogic(taxConfig)

    fun calculateMetrics(
        isExpanded: Boolean = false
    ): RevenueMetrics {
        val tier = EntitlementsHolder.get().userTier
        // Premium means ADVANCED_ANALYTICS is enabled for the tier read on the line above.
        val isPremium = EntitlementsHolder.get().isFeatureEnabled(P9Feature.ADVANCED_ANALYTICS, tier)

        // Only clientCount uses this list.
        val clients = ClientManager.getAllClients().filter { !it.isArchived }
        val metricsQuotes = RevenueReportEngine.metricsPipelineQuotes()
        val total = metricsQuotes.fold(com.solsaza.logic.model.Money.zero()) { acc, q -> acc + q.grandTotal }
        val approved = RevenueReportEngine.allTimeApprovedTotal(metricsQuotes)
        // Year and day of year both come from this single clock reading in the default time zone,
        // so they cannot fall on different days.
        val nowLdt = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        val currentYear = nowLdt.year
        val ytdApprovedRevenue = RevenueReportEngine.yearApprovedTotal(metricsQuotes, currentYear)

        // Financial Intelligence Defaults
        var projectedYearEnd = com.solsaza.logic.model.Money.zero()
        var dailyVelocity = com.solsaza.logic.model.Money.zero()
        
        // Load goal from the registry, falling back to 50,000
        val goalAmount = ClientManager.registryManager?.loadRevenueGoal() ?: 50000.0
        // Loaded for every tier, so revenueGoal is always populated.
        val revenueGoal = Money.fromDouble(goalAmount)
        
        var goalPercent = 0.0
        var jobsNeeded = 0
        var taxBuffer = com.solsaza.logic.model.Money.zero()
        var expenses = com.solsaza.logic.model.Money.zero()
        var monthlyData = emptyList<MonthlyRevenue>()
        val chartYear = RevenueReportEngine.defaultReportYear(metricsQuotes, currentYear)

        if (isPremium) {
            val dayOfYear = nowLdt.dayOfYear
            if (dayOfYear > 0) {
                // Example: 7,300 approved by day 73 gives a daily rate of 100 and a projected year
                // end of 36,500.
                dailyVelocity = ytdApprovedRevenue * (1.0 / dayOfYear.toDouble())
                projectedYearEnd = dailyVelocity * 365
            }

            if (revenueGoal.isPositive()) {
                // Example: 7,300 against a 50,000 goal is 14.6 percent; anything past the goal is
                // capped at 100.
                goalPercent = (ytdApprovedRevenue.amountAsDouble / revenueGoal.amountAsDouble * 100.0).coerceAtMost(100.0)
            }

            val remaining = (revenueGoal.amountAsDouble - ytdApprovedRevenue.amountAsDouble).coerceAtLeast(0.0)
            // The 500 fallback avoids dividing by zero when no job was approved this year or none has revenue yet.
            val approvedJobCount = metricsQuotes.count { CalendarYearMatching.approvedQuoteRevenueInCalendarYear(it, currentYear) }
            val averageJobValue = if (approvedJobCount > 0 && ytdApprovedRevenue.amountAsDouble > 0) {
                ytdApprovedRevenue.amountAsDouble / approvedJobCount
            } else 500.0 // Default fallback
            // Example: goal 50,000 minus 7,300 leaves 42,700. Ten approved jobs average 730, and
            // 42,700 / 730 = 58.5 rounds up to 59. With no approved jobs the 500 fallback gives
            // 85.4, which rounds up to 86.
            jobsNeeded = if (remaining > 0) ceil(remaining / averageJobValue).toInt() else 0

            taxBuffer = taxLogic.calculateTaxBuffer(ytdApprovedRevenue)
            val totalDeductions = expenseRegistry?.getTotalDeductionsForYear(currentYear) ?: 0.0
            expenses = Money.fromDouble(totalDeductions)

            monthlyData = RevenueReportEngine.monthlyBreakdown(metricsQuotes, chartYear)
        }

        // For non-premium users the buffer and expenses are still zero, so net profit equals the
        // all-time approved total; premium users get year-to-date revenue minus tax buffer and
        // expenses.
        val netProfit = if (isPremium) {
            (ytdApprovedRevenue - taxBuffer) - expenses
        } else {
            (approved - taxBuffer) - expenses
        }

        // The first three arguments are positional: the pipeline total, the approved total, and
        // their difference as the unapproved amount.
        return RevenueMetrics(
            total,
            approved,
            total - approved,
            clientCount = clients.size,
            isDetailsExpanded = isExpanded,
            projectedYearEnd = projectedYearEnd,
            dailyVelocity = dailyVelocity,
            isPremium = isPremium,
            revenueGoal = revenueGoal,
            goalPercentComplete = goalPercent,
            jobsNeededForGoal = jobsNeeded,
            taxLiabilityBuffer = taxBuffer,
            totalExpenses = expenses,
            netProfit = netProfit,
            monthlyRevenue = monthlyData,
            monthlyRevenueYear = chartYear,
        )
    }
}
