/*
 * Builds the data behind the schedule screen: a theme-dependent calendar palette, the set of ISO
 * date keys that carry in-app quote or lead visits, per-day detail lines, free-slot suggestions
 * for one day, and filtering and formatting of device calendar rows. Most helpers read
 * ClientManager and ProfileManager on each call instead of taking clients or profile as arguments,
 * so results reflect whatever those hold at that moment. Dates travel as ISO strings such as
 * "2024-05-03", and matching is done by string comparison.
 */
package com.welbelix.solsaza

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.AppDateFormat
import com.welbelix.solsaza.ui.AppTimeFormat
import com.welbelix.solsaza.ui.electricCyan
import com.welbelix.solsaza.ui.successGreen
import com.solsaza.logic.Appointment
import com.solsaza.logic.CalendarEvent
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.ClientManager
import com.solsaza.logic.EventClassificationLogic
import com.solsaza.logic.InAppScheduleLines
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.ui.AppTheme
import com.solsaza.ui.ThemeManager
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toKotlinLocalDate

/** Border color of today's cell on the schedule calendar grid. */
private val CalendarTodayBorderColor = Color(0xFFFF4444)
/**
 * Mini widths are thinner variants of the today and selected borders.
 */
private val CalendarTodayBorderWidth = 4.dp
private val CalendarTodayBorderWidthMini = 3.dp
private val CalendarSelectedBorderWidth = 4.dp
private val CalendarSelectedBorderWidthMini = 3.dp
private val indCalendarTitleExclusion = EventClassificationLogic()

/**
 * Recomputed only when one of the keys changes; deviceFill is a constant and so needs no key.
 * Constructor arguments are positional, so their order must match ScheduleCalendarPalette's
 * parameter order.
 */
@Composable
fun rememberScheduleCalendarPalette(): ScheduleCalendarPalette {
    val currentTheme = ThemeManager.getCurrentTheme()
    val jobPrimaryFill = successGreen
    val quoteVisitFill = electricCyan
    val unavailableFill = MaterialTheme.colorScheme.error
    // Dark theme gets a darker slate fill, every other theme a lighter one; the two muted fills
    // below follow the same split.
    val otherCalendarFill = if (currentTheme == AppTheme.CARBON_DARK) {
        Color(0xFF334155)
    } else {
        Color(0xFF64748B)
    }
    val deviceFill = Color(0xFFEA580C)
    val nonWorkMutedFill = if (currentTheme == AppTheme.CARBON_DARK) {
        Color(0xFF7F1D1D)
    } else {
        Color(0xFFFECACA)
    }
    val unavailableMutedFill = if (currentTheme == AppTheme.CARBON_DARK) {
        Color(0xFF4A3550)
    } else {
        Color(0xFFE9D5FF)
    }
    // Same green at 52% opacity.
    val jobPrimaryMuted = jobPrimaryFill.copy(alpha = 0.52f)
    return remember(
        currentTheme,
        jobPrimaryFill,
        jobPrimaryMuted,
        quoteVisitFill,
        unavailableFill,
        otherCalendarFill,
        nonWorkMutedFill,
        unavailableMutedFill
    ) {
        ScheduleCalendarPalette(
            jobPrimaryFill,
            jobPrimaryMuted,
            quoteVisitFill,
            deviceFill,
            otherCalendarFill,
            unavailableFill,
            nonWorkMutedFill,
            unavailableMutedFill
        )
    }
}

fun LocalDate.isSaturdayOrSunday(): Boolean =
    dayOfWeek == DayOfWeek.SATURDAY || dayOfWeek == DayOfWeek.SUNDAY

/**
 * ISO dates that have a scheduled quote or lead visit in this install (heatmap + job markers).
 * Occurrences are expanded up to [ScheduleRecurrence.quoteScheduleHeatmapInclusiveEnd].
 */
fun indScheduledDatesFromClients(): Set<String> {
    // Quote dates and lead-visit occurrences are both expanded only up to rangeEnd, so recurring
    // rules cannot produce an unbounded set.
    val today = LocalDate.now().toKotlinLocalDate()
    val clients = ClientManager.getAllClients()
    val rangeEnd = ScheduleRecurrence.quoteScheduleHeatmapInclusiveEnd(clients, today)
    val out = mutableSetOf<String>()
    out.addAll(ScheduleRecurrence.allQuoteScheduleDateKeys(clients, rangeEnd))
    // Clients without a lead visit date add nothing; a date shared by a quote and a lead visit
    // appears once because out is a set.
    for (c in clients) {
        val leadDate = c.leadVisitDate ?: continue
        out.addAll(
            ScheduleRecurrence.occurrenceDateKeysInRange(
                leadDate,
                c.leadVisitRecurrenceRule,
                rangeEnd
            )
        )
    }
    return out
}

fun dayHasSolsaZaScheduleForDetail(
    dateKey: String,
    indScheduledDates: Set<String>
): Boolean =
    dateKey in indScheduledDates ||
        InAppScheduleLines.quoteJobRowsForDate(dateKey).isNotEmpty() ||
        InAppScheduleLines.leadVisitRowsForDate(dateKey).isNotEmpty()

/** Rows not created in the app can be removed only when no client quote still carries their quote id. */
fun canRemoveScheduleListing(appointment: Appointment): Boolean {
    if (appointment.isFromApp) return true
    // A row from outside the app with no quote id is never removable. With quote id "Q7", removal
    // is allowed only if no client quote has quoteId "Q7".
    val qid = appointment.quoteId ?: return false
    return ClientManager.getAllClients().flatMap { it.quotes }.none { it.quoteId == qid }
}

/** Starter rows for a year; always empty. */
internal fun indDefaultScheduleSeed(@Suppress("UNUSED_PARAMETER") year: Int): List<CalendarEvent> =
    emptyList()

private fun scheduleDayInfoListForDetail(
    dateKeyDetail: String,
    calendarRegistry: CalendarRegistry,
    managedOnly: Boolean,
    indHasDetailedSchedule: Boolean,
    use24HourClock: Boolean
): List<String> {
    val allClients = ClientManager.getAllClients()
    // managedOnly limits the source to managed events; otherwise all appointments for the date are
    // read.
    val apps = if (managedOnly) {
        calendarRegistry.getManagedEventsForDate(dateKeyDetail)
    } else {
        calendarRegistry.getAppointmentsForDate(dateKeyDetail)
    }
    // Device rows whose title matches an in-app quote or lead title are dropped here, and those
    // titles are added back once as plain lines below, so the day is not listed twice.
    val excludedDeviceTitles =
        InAppScheduleLines.quoteAndLeadTitlesForDate(dateKeyDetail, allClients).toSet()
    val fromApp = apps
        .filter { it.title !in excludedDeviceTitles }
        .sortedBy { it.startTime }
        .map { ap ->
            val t = AppTimeFormat.formatAppointmentIsoStart(ap.startTime, use24HourClock)
            // A blank or whitespace-only title shows as "(No title)".
            val name = ap.title.trim().ifEmpty { "(No title)" }
            "$t · $name"
        }
    val inAppLines = InAppScheduleLines.quoteAndLeadTitlesForDate(dateKeyDetail, allClients)
    val merged = (fromApp + inAppLines).distinct()
    return if (merged.isEmpty()) {
        // With no lines at all, the caller's flag chooses between the in-app job notice and the
        // empty-day message.
        if (indHasDetailedSchedule) {
            listOf("Job scheduled in this app")
        } else {
            listOf("No jobs scheduled.")
        }
    } else {
        merged
    }
}

private fun slotsForScheduleDay(
    targetDay: LocalDate,
    indolaSelectedWorkDaysWeekday: Set<Int>,
    indolaScheduleUnavailableToken: Set<String>,
    calendarRegistry: CalendarRegistry,
    deviceAppointments: List<IndAppointment>
): List<ScheduleSuggestionEngine.ScheduleSuggestion> {
    val p = ProfileManager.getProfile()
    // Profile values are clamped before use: a job duration of 0 becomes 1 minute, and 2000
    // becomes 1440. Travel and buffer minutes are limited to 0..480.
    val jobMin = p.defaultJobDurationMinutes.coerceIn(1, 24 * 60)
    val travelMin = p.defaultTripMinutesEachWay.coerceIn(0, 480)
    val interimMin = p.interimBufferMinutes.coerceIn(0, 480)
    val kx = targetDay.toKotlinLocalDate()
    val wd = ScheduleSuggestionEngine.normalizeWorkDays(indolaSelectedWorkDaysWeekday)
    // isoDayNumber counts Monday as 1 through Sunday as 7. A day outside the normalized work days
    // gets no slots.
    if (!wd.contains(kx.dayOfWeek.isoDayNumber)) return emptyList()
    // An unparsable key and a date marked unavailable both yield an empty list.
    val key = JobScheduleRules.normalizeScheduleDateKey(targetDay.toString()) ?: return emptyList()
    if (key in JobScheduleRules.normalizedUnavailableDates(indolaScheduleUnavailableToken)) return emptyList()
    return ScheduleSuggestionEngine.generateSuggestions(
        kx,
        wd,
        calendarRegistry,
        p,
        jobMin,
        travelMin,
        interimMin,
        deviceAppointments,
        indolaScheduleUnavailableToken,
        emptyList(),
        daysToScan = 1
    ).filter { it.dayDateString == targetDay.toString() }.sortedBy { it.startEpochMillis }
}

/** Hides device JOB rows whose quote is no longer approved or not scheduled on this date. Partial-clear instances stay visible. */
private fun passesScheduleDeviceJobFilter(ev: IndAppointment, dateKey: String): Boolean {
    // Non-JOB rows always pass. JOB rows pass when they are a partial-clear instance, when the
    // quote id cannot be parsed, or when the quote is not found. Otherwise an unapproved or
    // unscheduled quote hides the row, and an approved one shows it only if its recurrence has an
    // occurrence on dateKey.
    val title = ev.title.trim()
    if (!title.startsWith("JOB:")) return true
    if (InAppScheduleLines.resolveScheduleClearTargetForDeviceJobTitle(title, dateKey) != null) {
        return true
    }
    val qid = JobScheduleRules.parseQuoteIdFromJobTitle(title) ?: return true
    val quote = ClientManager.findQuoteByQuoteId(qid) ?: return true
    if (!quote.isApproved) return false
    val sched = quote.scheduledDate ?: return false
    return ScheduleRecurrence.isOccurrenceOnDate(sched, quote.scheduleRecurrenceRule, dateKey)
}

/**
 * Returns "All day · " for all-day events, otherwise the start time formatted in zone followed by
 * " · ".
 */
private fun browseDayEventTimePrefix(ev: IndAppointment, zone: ZoneId, use24HourClock: Boolean): String {
    val sep = " · "
    return when {
        ev.allDay -> "All day$sep"
        else -> "${AppTimeFormat.formatInstantTime(ev.startTime, zone, use24HourClock)}$sep"
    }
}

private fun formatInAppQuoteScheduleDate(dateKey: String): String =
    AppDateFormat.formatStoredIsoDateForDisplay(dateKey, ProfileManager.getProfile().dateDisplayStyle)

private fun formatDeviceScheduleDetailLine(
    dateKey: String,
    ev: IndAppointment,
    zone: ZoneId,
    use24HourClock: Boolean
): String {
    // Yields "<date> · All day" or "<date> · <start> - <end>", with the date styled per the
    // profile's display setting.
    val datePart = formatInAppQuoteScheduleDate(dateKey)
    if (ev.allDay) return "$datePart · All day"
    val start = AppTimeFormat.formatInstantTime(ev.startTime, zone, use24HourClock)
    val end = AppTimeFormat.formatInstantTime(ev.endTime, zone, use24HourClock)
    return "$datePart · $start - $end"
}
