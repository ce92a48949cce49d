/*
 * Derives revenue and quote statistics. Monthly figures keep events whose startTime begins with
 * yearMonth and whose title the classification logic marks billable. They then add up the cents of
 * each event's quote grand total, and an event without a quote adds zero. Client-based figures
 * read clients from ClientManager and skip archived clients and quotes.
 */
package com.solsaza.logic

import com.solsaza.logic.model.Money

class RevenueReportRegistry(
    private val classification: EventClassificationLogic,
    private val quoteRegistry: QuoteRegistry
) {
    fun getMonthlyRevenue(yearMonth: String, allEvents: List<CalendarEvent>): Double {
        // Matching is a plain string prefix, so yearMonth must be written the way startTime
        // begins.
        val monthEvents = allEvents.filter { it.startTime.startsWith(yearMonth) }
        
        val cents = monthEvents
            .filter { classification.isBillable(it.title) }
            .sumOf { event ->
                val quote = quoteRegistry.getQuoteForEvent(event)
                quote?.grandTotal?.cents ?: 0L
            }
            
        // Cents are converted only after summing, so 12345 cents becomes 123.45.
        return cents / 100.0
    }

    fun getMonthlySummary(yearMonth: String, allEvents: List<CalendarEvent>): MonthlySummaryData {
        val monthEvents = allEvents.filter { it.startTime.startsWith(yearMonth) }
        val billableEvents = monthEvents.filter { classification.isBillable(it.title) }
        val nonBillableEvents = monthEvents.filter { !classification.isBillable(it.title) }

        val cents = billableEvents.sumOf { event ->
            val quote = quoteRegistry.getQuoteForEvent(event)
            quote?.grandTotal?.cents ?: 0L
        }

        return MonthlySummaryData(
            cents / 100.0,
            billableEvents.size,
            nonBillableEvents.size
        )
    }

    fun calculateOverallConversionRate(): Double {
        val clients = ClientManager.getAllClients().filter { !it.isArchived }
        val allQuotes = clients.flatMap { it.quotes }.filter { !it.isArchived }
        
        // With no quotes this returns 0.0 instead of dividing by zero.
        if (allQuotes.isEmpty()) return 0.0
        
        val approvedCount = allQuotes.count { it.isApproved }
        // Approved share as a percentage, e.g. 3 approved of 4 gives 75.0.
        return (approvedCount.toDouble() / allQuotes.size) * 100.0
    }

    fun calculateAverageQuoteValuePerClient(): Double {
        val clients = ClientManager.getAllClients().filter { !it.isArchived }
        if (clients.isEmpty()) return 0.0
        
        val totalValue = clients.sumOf { client ->
            client.quotes.filter { !it.isArchived }.fold(Money.zero()) { acc, q -> acc + q.grandTotal }.cents
        }
        
        // Divides by every non-archived client, so clients without quotes lower the average.
        return (totalValue / 100.0) / clients.size
    }
}
