/*
 * Finds a calendar event's quote by lazily scanning every client's quotes for the first matching
 * id. The event amount comes from that quote's grand total, or zero when none matches.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money

class QuoteRegistry {

    fun getQuoteForEvent(event: CalendarEvent): Quote? {
        // Only the event id is trimmed; a quote id must equal it exactly.
        val targetId = event.quoteId?.trim().orEmpty()
        if (targetId.isEmpty()) return null

        return ClientManager.getAllClients()
            .asSequence()
            .flatMap { client -> client.quotes.asSequence() }
            .firstOrNull { quote -> quote.quoteId == targetId }
    }

    fun getQuoteAmountForEvent(event: CalendarEvent): Money = getQuoteForEvent(event)?.grandTotal ?: Money.zero()
}
