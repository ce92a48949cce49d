package com.solsaza.ui.schedule

import androidx.compose.ui.graphics.Color
import com.solsaza.core.OpsDates
import com.solsaza.logic.Appointment
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InAppScheduleLines
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.ui.AppTimeFormat
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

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

internal fun isAllDayAppointmentForDetail(entry: DayDetailAppointment): Boolean = entry.allDay

/** Lead visits use the lead color, app jobs the job color and other calendar events the maint color. */
internal fun accentColorForAppointment(entry: DayDetailAppointment, palette: ScheduleCalendarPalette): Color =
    when {
        entry.moveLeadClientId != null || entry.title.trim().startsWith("LEAD VISIT:", ignoreCase = true) -> palette.lead
        entry.appointment.isFromApp -> palette.job
        else -> palette.maint
    }

/** Minutes from [start] to [end]; 0 when either is missing. */
fun appointmentDurationMinutesDetail(start: LocalDateTime?, end: LocalDateTime?): Int {
    if (start == null || end == null) return 0
    return (end.toInstant(TimeZone.UTC) - start.toInstant(TimeZone.UTC)).inWholeMinutes.toInt()
}

/** A length as hours and minutes, e.g. 5,400,000 ms gives "1:30". */
fun formatDurationHhmm(durationMillis: Long): String {
    val totalMinutes = durationMillis / 60_000L
    return "${totalMinutes / 60}:${(totalMinutes % 60).toString().padStart(2, '0')}"
}

/**
 * Carries out a confirmed removal from the day panel. An in-app job has its scheduled day cleared
 * (an undo offer follows only where a move armed one), a lead visit is unscheduled, and any other
 * row leaves the internal registry.
 */
internal fun removeDayDetailListing(
    day: LocalDate,
    entry: DayDetailAppointment,
    onRemoveScheduleListing: (LocalDate, Appointment) -> Unit,
    onQuoteScheduleClearedOnDay: (LocalDate, String) -> Unit,
    onLeadVisitScheduleClearedOnDay: (LocalDate, String) -> Unit,
) {
    val quote = entry.moveQuote
    val leadClientId = entry.moveLeadClientId
    when {
        quote != null -> {
            ClientManager.clearQuoteScheduledDate(quote.first, quote.second)
            QuoteScheduleUndoHandoff.recordQuoteScheduleAfterPersistence(quote.first, quote.second)
            onQuoteScheduleClearedOnDay(day, quote.second)
        }
        leadClientId != null -> onLeadVisitScheduleClearedOnDay(day, leadClientId)
        else -> onRemoveScheduleListing(day, entry.appointment)
    }
}
