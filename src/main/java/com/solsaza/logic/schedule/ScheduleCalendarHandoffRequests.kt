/*
 * Turns a client and its quote, or a client alone for a lead, into a NewAppointmentRequest for the
 * calendar. Each snapshot overload looks the client (and quote) up again in ClientManager and
 * returns null when either is missing. Otherwise it delegates to the overload taking live objects,
 * which builds the title through JobScheduleRules and a multi-line description. Quote entries use
 * the quote id as internalId.
 */
package com.solsaza.logic.schedule

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.calendar.NewAppointmentRequest

/**
 * Builds [NewAppointmentRequest] values for the calendar hand-off (no Android types).
 * Source of truth for the address line shown on quotes lives on the quote ([Quote.address]); if blank, the client site is used for calendar copy only.
 */
object ScheduleCalendarHandoffRequests {

    fun quoteCalendarRequest(
        client: BusinessClient,
        quote: Quote,
        startMillis: Long,
        durationMinutes: Int,
        recurrenceRule: String?,
    ): NewAppointmentRequest {
        // A blank quote address falls back to the client address, and whichever is chosen is
        // trimmed, so a whitespace-only value ends up empty and its description line is skipped
        // below.
        val address = (quote.address.takeIf { s -> s.isNotBlank() } ?: client.address).trim()
        val descriptionBuilder = StringBuilder()
        // The quote id line always comes first, and the client and address lines follow only when
        // non-blank; for example, quote Q1 with a blank client name gives "Quote ID: Q1" followed
        // directly by the address line.
        descriptionBuilder.append("Quote ID: ").append(quote.quoteId)
        if (client.displayName.isNotBlank()) {
            descriptionBuilder.append("\nClient: ").append(client.displayName)
        }
        if (address.isNotBlank()) {
            descriptionBuilder.append("\nAddress: ").append(address)
        }
        return NewAppointmentRequest(
            title = JobScheduleRules.formatJobTitle(client.displayName, quote.quoteId),
            description = descriptionBuilder.toString(),
            startTimeMillis = startMillis,
            durationMinutes = durationMinutes,
            internalId = quote.quoteId,
            recurrenceRule = recurrenceRule,
        )
    }

    /**
     * Returns null if the client or quote is no longer present.
     */
    fun quoteCalendarRequest(handoff: ScheduleCalendarHandoffQuote): NewAppointmentRequest? {
        // Searches the full client list by id on every call, so a client removed since the
        // snapshot was taken yields null instead of a stale request.
        val client = ClientManager.getAllClients().find { it.id == handoff.clientId } ?: return null
        val quote = client.quotes.find { it.quoteId == handoff.quoteId } ?: return null
        return quoteCalendarRequest(
            client = client,
            quote = quote,
            startMillis = handoff.startMillis,
            durationMinutes = handoff.durationMinutes,
            recurrenceRule = handoff.recurrenceRule,
        )
    }

    fun leadCalendarRequest(
        client: BusinessClient,
        startMillis: Long,
        durationMinutes: Int,
        recurrenceRule: String?,
    ): NewAppointmentRequest {
        // A lead has no quote address to prefer, so only the trimmed client address is used.
        val address = client.address.trim()
        val descriptionBuilder = StringBuilder()
        descriptionBuilder.append("Lead site visit")
        if (client.displayName.isNotBlank()) {
            descriptionBuilder.append("\nClient: ").append(client.displayName)
        }
        if (address.isNotBlank()) {
            descriptionBuilder.append("\nAddress: ").append(address)
        }
        // With no quote to reference, the client id fills internalId.
        return NewAppointmentRequest(
            title = JobScheduleRules.formatLeadVisitTitle(client.displayName),
            description = descriptionBuilder.toString(),
            startTimeMillis = startMillis,
            durationMinutes = durationMinutes,
            internalId = client.id,
            recurrenceRule = recurrenceRule,
        )
    }

    /**
     * Returns null when no client matches the snapshot's id; otherwise it builds the request from
     * the current client data.
     */
    fun leadCalendarRequest(handoff: ScheduleCalendarHandoffLead): NewAppointmentRequest? {
        val client = ClientManager.getAllClients().find { it.id == handoff.clientId } ?: return null
        return leadCalendarRequest(
            client = client,
            startMillis = handoff.startMillis,
            durationMinutes = handoff.durationMinutes,
            recurrenceRule = handoff.recurrenceRule,
        )
    }
}
