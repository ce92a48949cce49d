/*
 * Builds a year-to-date summary from calendar events. A job is an event whose startTime text
 * begins with the year string and whose title is classified as billable. Gross revenue sums each
 * job's quote grand total. Tax liability sums per-quote tax buffers.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.TaxConfiguration
import com.solsaza.logic.model.Money

class YTDReportRegistry(
    private val classification: EventClassificationLogic,
    private val taxLogic: TaxLogic,
    private val quoteRegistry: QuoteRegistry,
) {
    fun getYTDSummary(year: String, allEvents: List<CalendarEvent>): YTDSummary {
        val billableJobs = allEvents.filter { event ->
            event.startTime.startsWith(year) && classification.isBillable(event.title)
        }
        val grossRevenue = billableJobs.fold(Money.zero()) { acc, event ->
            acc.plus(quoteRegistry.getQuoteForEvent(event)?.grandTotal ?: Money.zero())
        }
        // Each job's tax buffer uses the tax configuration of its own quote.
        val taxLiability = billableJobs.fold(Money.zero()) { acc, event ->
            val quote = quoteRegistry.getQuoteForEvent(event)
            // An event without a quote adds zero to gross, and its buffer is computed on zero
            // under a default TaxConfiguration.
            val logic = TaxLogic(quote?.config ?: TaxConfiguration())
            acc.plus(logic.calculateTaxBuffer(quote?.grandTotal ?: Money.zero()))
        }
        return YTDSummary(grossRevenue, taxLiability, billableJobs.size)
    }
}
