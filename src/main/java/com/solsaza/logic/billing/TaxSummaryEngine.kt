/*
 * Builds a yearly tax report from quotes. It keeps quotes whose timestamp falls in the given year
 * in the system default time zone and whose status is not draft, declined or refunded. It then
 * sums net gross, sales tax and discounts in cents before converting each total to currency units.
 * Net gross per quote is grand total minus refunds, floored at zero, and the same figure is also
 * bucketed by month.
 */
package com.solsaza.logic.billing

import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object TaxSummaryEngine {

    fun generateReport(year: Int, allQuotes: List<Quote>): TaxYearReport {
        // 1. Gather every project from the specific calendar year
        val yearQuotes = allQuotes.filter { quote ->
            try {
                // Zero timestamps are excluded outright, and any exception while converting a date
                // also drops the quote.
                if (quote.dateTimestamp == 0L) return@filter false
                val instant = Instant.fromEpochMilliseconds(quote.dateTimestamp)
                val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
                localDateTime.year == year && countsTowardTaxYearGross(quote)
            } catch (e: Exception) {
                false
            }
        }

        // For example, a grand total of 150.00 with 200.00 refunded gives -5000 cents, which
        // counts as 0 rather than lowering the sum.
        val totalGross =
            yearQuotes.sumOf { quote ->
                val net = quote.grandTotal - quote.amountRefunded
                (if (net.cents < 0L) 0L else net.cents)
            } / 100.0
        val totalTaxCollected = yearQuotes.sumOf { it.totalSalesTax.cents } / 100.0
        val totalDiscounts = yearQuotes.sumOf { it.discountAmount.cents } / 100.0

        // 2. Build a 1-12 map for all months
        val monthlyBreakdown = (1..12).associateWith { 0.0 }.toMutableMap()

        yearQuotes.forEach { quote ->
            try {
                val instant = Instant.fromEpochMilliseconds(quote.dateTimestamp)
                val localDate = instant.toLocalDateTime(TimeZone.currentSystemDefault())
                // Month ordinal is zero-based, so January maps to key 1.
                val month = localDate.month.ordinal + 1
                val netGross = quote.grandTotal - quote.amountRefunded
                val clamped = netGross.cents.coerceAtLeast(0L)
                monthlyBreakdown[month] = (monthlyBreakdown[month] ?: 0.0) + (clamped / 100.0)
            } catch (e: Exception) {
                // Quotes whose date can't be converted are left out of the breakdown
            }
        }

        return TaxYearReport(
            year = year,
            totalGross = totalGross,
            totalTaxCollected = totalTaxCollected,
            totalDiscounts = totalDiscounts,
            projectCount = yearQuotes.size,
            monthlyBreakdown = monthlyBreakdown
        )
    }

    /** Exclude drafts, declined pitches, and refunded jobs from gross totals. */
    private fun countsTowardTaxYearGross(quote: Quote): Boolean {
        return when (QuoteStatusRegistry.getQuoteStatus(quote)) {
            QuoteStatus.DRAFT, QuoteStatus.DECLINED, QuoteStatus.REFUNDED -> false
            else -> true
        }
    }
}
