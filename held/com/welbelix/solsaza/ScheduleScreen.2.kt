/*
 * Builds the merged, time-sorted list of items for one browsed day and the calendar insertion
 * requests for quotes and lead visits. Device events are split in two: non-internal ones are shown
 * as maintenance items, and internal ones must pass the hidden-ID and job filters. In-app quote
 * and lead rows are skipped when a visible internal device event already matches them. Quote slots
 * without a stored start time fall back to the profile's work-day start, and missing durations
 * fall back to the profile's default job length.
 */
package com.welbelix.solsaza

import com.welbelix.solsaza.ui.AppTimeFormat
import com.solsaza.logic.Appointment
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InAppScheduleLines
import com.solsaza.logic.InAppScheduleLines.InAppLeadVisitRow
import com.solsaza.logic.InAppScheduleLines.InAppQuoteJobRow
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.logic.calendar.NewAppointmentRequest
import com.solsaza.logic.calendar.ScheduleJobMutedIndex
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

private fun formatInAppQuoteScheduleSlot(
    row: InAppQuoteJobRow,
    zone: ZoneId,
    use24HourClock: Boolean,
): String? {
    // A stored epoch start is used as is; otherwise the ISO date is parsed, and an unparsable or
    // absent date makes the whole slot null.
    val startMs = row.scheduledStartEpochMillis
        ?: run {
            val d = runCatching { LocalDate.parse(row.scheduledDate) }.getOrNull() ?: return null
            val profile = ProfileManager.getProfile()
            // The offset is clamped to 0..1439 so the start stays inside the parsed day; for
            // example, 480 adds 28,800,000 ms, which gives 08:00.
            val mins = profile.workDayStartMinutesFromMidnight.coerceIn(0, 24 * 60 - 1)
            d.atStartOfDay(zone).toInstant().toEpochMilli() + mins * 60_000L
        }
    val startStr = AppTimeFormat.formatInstantTime(startMs, zone, use24HourClock)
    // A stored duration is raised to at least 1 minute, and the profile default is clamped to
    // 1..1440. For example, 90 minutes puts the end 5,400,000 ms after the start.
    val duration = row.scheduledDurationMinutes?.coerceAtLeast(1)
        ?: ProfileManager.getProfile().defaultJobDurationMinutes.coerceIn(1, 24 * 60)
    val endMs = startMs + duration * 60_000L
    val endStr = AppTimeFormat.formatInstantTime(endMs, zone, use24HourClock)
    return "$startStr - $endStr"
}

private fun inAppQuoteScheduleDetailLine(
    row: InAppQuoteJobRow,
    zone: ZoneId,
    use24HourClock: Boolean,
): String? = formatInAppQuoteScheduleSlot(row, zone, use24HourClock)

/**
 * Only the time of day of the stored start is kept and re-anchored onto the browsed date, so the
 * row sorts within this day; rows without a stored start sort at fallbackSort.
 */
private fun inAppQuoteScheduleSortMillis(
    row: InAppQuoteJobRow,
    date: LocalDate,
    fallbackSort: Long,
    zone: ZoneId,
): Long = row.scheduledStartEpochMillis?.let { ms ->
    val lt = Instant.ofEpochMilli(ms).atZone(zone).toLocalTime()
    date.atTime(lt).atZone(zone).toInstant().toEpochMilli()
} ?: fallbackSort

private fun inAppQuoteScheduleTimePrefix(
    row: InAppQuoteJobRow,
    zone: ZoneId,
    use24HourClock: Boolean,
): String {
    // A null slot, which means no start and no parsable date, yields the same placeholder as
    // noTimePrefix.
    val slot = formatInAppQuoteScheduleSlot(row, zone, use24HourClock) ?: return "— · "
    return "$slot · "
}

private fun quoteCalendarRequest(
    client: BusinessClient,
    quote: Quote,
    startMillis: Long,
    durationMinutes: Int,
    recurrenceRule: String?,
): NewAppointmentRequest {
    // The quote's address is preferred, and the client's address is used only when the quote's is
    // blank.
    val addr = quote.address.ifBlank { client.address }.trim()
    val desc = buildString {
        append("Quote ID: ${quote.quoteId}")
        if (client.displayName.isNotBlank()) append("\nClient: ${client.displayName}")
        if (addr.isNotBlank()) append("\nAddress: $addr")
    }
    return NewAppointmentRequest(
        title = JobScheduleRules.formatJobTitle(client.displayName, quote.quoteId),
        description = desc,
        startMillis = startMillis,
        durationMinutes = durationMinutes,
        redFlippQuoteId = quote.quoteId,
        recurrenceRuleRfc5545 = recurrenceRule,
    )
}

/**
 * Unlike quoteCalendarRequest, the client's id is passed in the quote-ID slot, and the title comes
 * from formatLeadVisitTitle.
 */
private fun leadCalendarRequest(
    client: BusinessClient,
    startMillis: Long,
    durationMinutes: Int,
    recurrenceRule: String?,
): NewAppointmentRequest {
    val addr = client.address.trim()
    val desc = buildString {
        append("Lead site visit")
        if (client.displayName.isNotBlank()) append("\nClient: ${client.displayName}")
        if (addr.isNotBlank()) append("\nAddress: $addr")
    }
    return NewAppointmentRequest(
        title = JobScheduleRules.formatLeadVisitTitle(client.displayName),
        description = desc,
        startMillis = startMillis,
        durationMinutes = durationMinutes,
        redFlippQuoteId = client.id,
        recurrenceRuleRfc5545 = recurrenceRule,
    )
}

/**
 * Single merged list for one day: sorted by time, then title.
 *
 * In-app **job** slot rows that match a calendar **JOB:** line are omitted (device row only).
 * Quote rows that do **not** match any device line still appear.
 *
 * Device-only maintenance reminders use a distinct color from job rows.
 */
private fun buildBrowseDayUnifiedItems(
    zone: ZoneId,
    date: LocalDate,
    dateKey: String,
    deviceEvents: List<IndAppointment>,
    hiddenIds: Set<String>,
    quoteRows: List<InAppQuoteJobRow>,
    leadRows: List<InAppLeadVisitRow>,
    use24HourClock: Boolean,
    workDayStartMinutes: Int,
    palette: ScheduleCalendarPalette,
): List<BrowseDayUnifiedItem> {
    // Hidden IDs are trimmed and blanks are dropped, so they compare cleanly against the trimmed
    // systemId below.
    val hidden = hiddenIds.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    val startOfDay = date.atStartOfDay(zone).toInstant().toEpochMilli()
    // Untimed in-app rows sort at the work-day start on this date, with the minutes clamped to the
    // day.
    val fallbackSort = startOfDay + workDayStartMinutes.coerceIn(0, 24 * 60 - 1) * 60_000L
    // deviceVisible serves both as the source of job and lead items and as the set that in-app
    // rows are checked against for duplicates.
    val deviceVisible = deviceEvents.filter { it.isInternal }
        .filter { it.systemId.trim() !in hidden }
        .filter { passesScheduleDeviceJobFilter(it, dateKey) }

    val out = ArrayList<BrowseDayUnifiedItem>()
    // Non-internal events skip the hidden and job filters and get no detail line, print target or
    // lead client.
    for (ev in deviceEvents.filter { !it.isInternal }) {
        val t = ev.title.trim().ifBlank { "(No title)" }
        out.add(
            BrowseDayUnifiedItem(
                sortMillis = ev.startTime,
                timePrefix = browseDayEventTimePrefix(ev, zone, use24HourClock),
                title = t,
                color = palette.maint,
                deviceEvent = ev,
            ),
        )
    }
    for (ev in deviceVisible) {
        val title = ev.title.trim().ifBlank { "(No title)" }
        // A case-insensitive "LEAD VISIT:" prefix selects the lead colour; every other internal
        // title is treated as a job.
        val color = if (title.startsWith("LEAD VISIT:", ignoreCase = true)) {
            palette.lead
        } else {
            palette.job
        }
        // Only job titles are resolved to a clear/print target for this date; the result may be
        // null.
        val jobClear = if (!title.startsWith("LEAD VISIT:", ignoreCase = true)) {
            InAppScheduleLines.resolveScheduleClearTargetForDeviceJobTitle(title, dateKey)
        } else {
            null
        }
        val leadTapClientId = if (title.startsWith("LEAD VISIT:", ignoreCase = true)) {
            // The lead client is taken from the first lead row whose title line equals the event
            // title ignoring case, and it is null when none matches.
            leadRows.firstOrNull { it.titleLine.equals(title, ignoreCase = true) }?.clientId
        } else {
            null
        }
        out.add(
            BrowseDayUnifiedItem(
                sortMillis = ev.startTime,
                timePrefix = browseDayEventTimePrefix(ev, zone, use24HourClock),
                title = title,
                color = color,
                deviceEvent = ev,
                deviceDetailLine = formatDeviceScheduleDetailLine(dateKey, ev, zone, use24HourClock),
                quotePrintTarget = jobClear,
                leadTapClientId = leadTapClientId,
            ),
        )
    }
    val noTimePrefix = "— · "
    for (row in quoteRows) {
        // A quote row counts as already on the calendar if a visible device title equals its title
        // line ignoring case, or if the quote ID parsed from that title equals the row's quote ID.
        val onCalendar = deviceVisible.any { ev ->
            val et = ev.title.trim()
            et.equals(row.titleLine, ignoreCase = true) ||
                JobScheduleRules.parseQuoteIdFromJobTitle(et) == row.quoteId
        }
        if (onCalendar) continue
        out.add(
            BrowseDayUnifiedItem(
                sortMillis = inAppQuoteScheduleSortMillis(row, date, fallbackSort, zone),
                timePrefix = inAppQuoteScheduleTimePrefix(row, zone, use24HourClock),
                title = row.titleLine,
                color = palette.job,
                deviceEvent = null,
                deviceDetailLine = inAppQuoteScheduleDetailLine(row, zone, use24HourClock),
                quotePrintTarget = row.clientId to row.quoteId,
            ),
        )
    }
    // Lead rows are matched by title only and carry no time, so unmatched ones all sort at
    // fallbackSort with the placeholder prefix.
    for (row in leadRows) {
        val onCalendar = deviceVisible.any { it.title.trim().equals(row.titleLine, ignoreCase = true) }
        if (onCalendar) continue
        out.add(
            BrowseDayUnifiedItem(
                sortMillis = fallbackSort,
                timePrefix = noTimePrefix,
                title = row.titleLine,
                color = palette.lead,
                deviceEvent = null,
                leadTapClientId = row.clientId,
            ),
        )
    }
    // Items sort by start millis, and ties are broken by lower-cased title, so titles differing
    // only in case are ordered together.
    return out.sortedWith(compareBy<BrowseDayUnifiedItem> { it.sortMillis }.thenBy { it.title.lowercase() })
}

/**
 * Whether job lines for [dateKey] are muted, as decided by [ScheduleJobMutedIndex].
 */
fun indJobMutedForDate(
    dateKey: String,
    appointmentsForJobCompletion: List<Appointment>,
    clients: List<BusinessClient> = ClientManager.getAllClients(),
): Boolean =
    ScheduleJobMutedIndex.isJobMutedForDate(dateKey, clients, appointmentsForJobCompletion)
