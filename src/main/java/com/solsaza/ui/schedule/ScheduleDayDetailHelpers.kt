package com.solsaza.ui.schedule

import com.solsaza.core.OpsDates
import com.solsaza.logic.Appointment
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InAppScheduleLines
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.ui.AppTimeFormat

fun scheduledHeatmapDateKeysFromClients(): Set<String> {
    val today = OpsDates.today()
    return ScheduleRecurrence.allScheduleHeatmapDateKeys(ClientManager.getAllClients(), today)
}

/**
 * A match in any one of the three sources is enough.
 */
fun dayHasSolsaZaScheduleForDetail(dateKey: String, indScheduledDates: Set<String>): Boolean =
    indScheduledDates.contains(dateKey) ||
        InAppScheduleLines.quoteJobRowsForDate(dateKey).isNotEmpty() ||
        InAppScheduleLines.leadVisitRowsForDate(dateKey).isNotEmpty()

/** In-app entries can always be removed. Quote-linked entries only when no client still holds that quote. */
fun canRemoveScheduleListing(appointment: Appointment): Boolean {
    if (appointment.isFromApp) return true
    // An entry not from the app and without a quote id can never be removed.
    val qid = appointment.quoteId ?: return false
    val anySameQuote = ClientManager.getAllClients().any { c ->
        c.quotes.any { it.quoteId == qid }
    }
    return !anySameQuote
}

fun scheduleDayInfoListForDetail(
    dateKey: String,
    calendarRegistry: CalendarRegistry,
    managedOnly: Boolean,
    hasIndQuoteSchedule: Boolean,
    use24HourClock: Boolean
): List<String> {
    val crm = ClientManager.getAllClients()
    val fromRegistry = if (managedOnly) {
        calendarRegistry.getManagedEventsForDate(dateKey)
    } else {
        calendarRegistry.getAppointmentsForDate(dateKey)
    }
    // Registry entries whose title matches an in-app quote or lead title are dropped, so the same
    // job is not listed twice.
    val crmTitles = InAppScheduleLines.quoteAndLeadTitlesForDate(dateKey, crm).toSet()
    val registryLines = fromRegistry
        .filter { it.title !in crmTitles }
        .sortedBy { it.startTime }
        .map { ap ->
            val t = AppTimeFormat.formatAppointmentIsoStart(ap.startTime, use24HourClock)
            "$t · ${ap.title.trim().ifBlank { "(No title)" }}"
        }
    val inAppLines = InAppScheduleLines.quoteAndLeadTitlesForDate(dateKey, crm)
    // Registry lines come first, sorted by start time, then in-app titles; distinct drops exact
    // duplicates.
    val combined = (registryLines + inAppLines).distinct()
    // The result is never empty: with no lines, a single placeholder is returned instead.
    if (combined.isEmpty()) {
        return if (hasIndQuoteSchedule) {
            listOf("Job scheduled in this app")
        } else {
            listOf("No jobs scheduled.")
        }
    }
    return combined
}
