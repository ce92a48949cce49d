/*
 * Sums approved quote revenue by calendar year or month and chooses which years a report offers.
 * Each total re-filters through revenueQuotes and folds grandTotal from Money.zero(), so empty
 * input yields zero.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money

import kotlin.time.Clock

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Calendar-year approved revenue aggregation for reports and historical browsing. */
object RevenueReportEngine {

    /**
     * Index plus one becomes the month number, so this list must stay in January to December
     * order.
     */
    private val monthLabels = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    /** Visible, non-declined quotes from non-archived clients, skipping archived quotes. */
    fun metricsPipelineQuotes(): List<Quote> {
        val activeClients = ClientManager.getAllClients().filter { !it.isArchived }
        val allQuotes = activeClients.flatMap { it.quotes }.filter { !it.isArchived }
        // Declined quotes are dropped after QuoteStatusRegistry's visibility filter.
        return QuoteStatusRegistry.getVisibleQuotes(allQuotes).filter { !it.isDeclined }
    }

    /**
     * Approval alone is not enough; an approved quote that is archived or declined is excluded.
     */
    fun revenueQuotes(quotes: List<Quote>): List<Quote> =
        quotes.filter { !it.isArchived && !it.isDeclined && it.isApproved }

    fun allTimeApprovedTotal(quotes: List<Quote>): Money =
        revenueQuotes(quotes).fold(Money.zero()) { acc, q -> acc.plus(q.grandTotal) }

    fun yearApprovedTotal(quotes: List<Quote>, year: Int): Money =
        revenueQuotes(quotes)
            .filter { CalendarYearMatching.approvedQuoteRevenueInCalendarYear(it, year) }
            .fold(Money.zero()) { acc, q -> acc.plus(q.grandTotal) }

    fun monthlyBreakdown(quotes: List<Quote>, year: Int): List<MonthlyRevenue> =
        monthLabels.mapIndexed { index, label ->
            val month = index + 1
            // Re-filters the full list for each of the twelve months, and a month with no match
            // gets a zero total.
            val total = revenueQuotes(quotes)
                .filter { CalendarYearMatching.approvedQuoteRevenueInYearMonth(it, year, month) }
                .fold(Money.zero()) { acc, q -> acc.plus(q.grandTotal) }
            MonthlyRevenue(label, total)
        }

    fun yearsWithApprovedRevenue(
        quotes: List<Quote>,
        currentYear: Int,
        lookback: Int = 20,
    ): List<Int> {
        // The range is inclusive, so a lookback of 20 checks 21 years; years whose total is not
        // positive are omitted.
        val years = ((currentYear - lookback)..currentYear).filter { year ->
            yearApprovedTotal(quotes, year).isPositive()
        }
        return years.sortedDescending()
    }

    fun defaultReportYear(quotes: List<Quote>, currentYear: Int): Int {
        if (yearApprovedTotal(quotes, currentYear).isPositive()) {
            return currentYear
        }
        // Stays the current year when no earlier year has a positive total.
        var bestYear = currentYear
        var bestAmount = 0.0
        for (year in (currentYear - 1) downTo (currentYear - 20)) {
            val total = yearApprovedTotal(quotes, year).amountAsDouble
            // The loop walks backward and the comparison is strict, so ties keep the more recent
            // year; equal totals in Y-2 and Y-5 pick Y-2.
            if (total > bestAmount) {
                bestAmount = total
                bestYear = year
            }
        }
        return bestYear
    }

    /**
     * Year of the current instant in the system default time zone.
     */
    fun currentCalendarYear(): Int = Clock.System
        .now()
        .toLocalDateTime(TimeZone.currentSystemDefault())
        .year
}
