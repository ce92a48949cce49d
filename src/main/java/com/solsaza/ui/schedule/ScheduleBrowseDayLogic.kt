/*
 * Builds the sorted row list for one Browse day by merging device calendar events with in-app
 * quote and lead schedule rows, and formats each row's time prefix. Device events that are not
 * internal are added without any filtering. Internal events are first screened by hidden ids and
 * passesScheduleDeviceJobFilter. That screened list is then used to drop in-app rows the device
 * calendar already shows. Quote slots fall back to the ProfileManager work-day start and default
 * duration when a row has no start of its own.
 */
package com.solsaza.ui.schedule

import com.solsaza.core.OpsDates
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InAppScheduleLines
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.ui.AppTimeFormat

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * Combines device calendar events with in-app quote/lead schedule lines for Browse day.
 * Skips in-app rows that already match a device event title so the screen shows one row per job/lead.
 */
internal fun buildBrowseDayUnifiedItems(
    zone: TimeZone,
    date: LocalDate,
    dateKey: String,
    deviceEvents: List<IndAppointment>,
    hiddenIds: Set<String>,
    quoteRows: List<InAppScheduleLines.InAppQuoteJobRow>,
    leadRows: List<InAppScheduleLines.InAppLeadVisitRow>,
    use24HourClock: Boolean,
    workDayStartMinutes: Int,
    palette: ScheduleCalendarPalette,
): List<BrowseDayUnifiedItem> {
    // Hidden ids are trimmed and blanks are dropped, so they match the trimmed systemId regardless
    // of surrounding whitespace.
    val hiddenNorm = hiddenIds.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    val dayStartEpoch = OpsDates.atStartOfDayEpochMillis(date, zone)
    // Rows without their own start time sort at the work-day start. For example, 480 minutes gives
    // dayStartEpoch plus 28,800,000 ms, which is 8:00. Clamping to 0..1439 keeps that slot inside
    // the day.
    val undatedSort = dayStartEpoch + workDayStartMinutes.coerceIn(0, 1439) * 60_000L
    // Only internal events are screened here, and this screened list is also what the quote and
    // lead rows below are deduplicated against.
    val deviceFiltered = deviceEvents
        .filter { it.isInternal }
        .filter { !hiddenNorm.contains(it.systemId.trim()) }
        .filter { passesScheduleDeviceJobFilter(it, dateKey) }
    val out = mutableListOf<BrowseDayUnifiedItem>()
    // Non-internal events use the maint color and carry no move targets.
    for (ev in deviceEvents.filter { !it.isInternal }) {
        val t = ev.title.trim().ifBlank { "(No title)" }
        out.add(
            BrowseDayUnifiedItem(
                sortMillis = ev.startTime,
                timePrefix = browseDayEventTimePrefix(ev, zone, use24HourClock),
                title = t,
                textColor = palette.maint,
                device = ev,
            )
        )
    }
    for (ev in deviceFiltered) {
        val t = ev.title.trim().ifBlank { "(No title)" }
        // A case-insensitive "LEAD VISIT:" prefix picks the lead color and decides which move
        // target gets resolved.
        val isLead = t.startsWith("LEAD VISIT:", ignoreCase = true)
        val color = if (isLead) palette.lead else palette.job
        val moveQuote = if (!isLead) {
            InAppScheduleLines.resolveScheduleClearTargetForDeviceJobTitle(t, dateKey)
        } else {
            null
        }
        val moveLead = if (isLead) {
            // This is the clientId of the first lead row whose title matches ignoring case, or
            // null when no lead row matches.
            leadRows.firstOrNull { it.titleLine.equals(t, ignoreCase = true) }?.clientId
        } else {
            null
        }
        out.add(
            BrowseDayUnifiedItem(
                sortMillis = ev.startTime,
                timePrefix = browseDayInternalJobTimePrefix(ev, zone, use24HourClock),
                title = t,
                textColor = color,
                device = ev,
                moveQuote = moveQuote,
                moveLeadClientId = moveLead,
            )
        )
    }
    for (row in quoteRows) {
        // A quote row is skipped when any screened internal event has the same title ignoring
        // case, or parses to the same quote id.
        if (deviceFiltered.any { ev ->
                val dt = ev.title.trim()
                dt.equals(row.titleLine, ignoreCase = true) ||
                    JobScheduleRules.parseQuoteIdFromJobTitle(dt) == row.quoteId
            }
        ) {
            continue
        }
        out.add(
            BrowseDayUnifiedItem(
                sortMillis = inAppQuoteScheduleSortMillis(row, undatedSort),
                timePrefix = inAppQuoteScheduleTimePrefix(row, zone, use24HourClock),
                title = row.titleLine,
                textColor = palette.job,
                device = null,
                moveQuote = row.clientId to row.quoteId,
            )
        )
    }
    for (row in leadRows) {
        // Lead rows are deduplicated by title alone, since there is no id to compare.
        if (deviceFiltered.any {
                val dt = it.title.trim()
                dt.equals(row.titleLine, ignoreCase = true)
            }
        ) {
            continue
        }
        out.add(
            BrowseDayUnifiedItem(
                sortMillis = undatedSort,
                timePrefix = "— · ",
                title = row.titleLine,
                textColor = palette.lead,
                device = null,
                moveLeadClientId = row.clientId,
            )
        )
    }
    // Rows with equal start times are ordered by lowercase title.
    return out.sortedWith(
        compareBy<BrowseDayUnifiedItem> { it.sortMillis }
            .thenBy { it.title.lowercase() }
    )
}

/**
 * Returns null when the row has neither an epoch start nor a parsable scheduled date.
 */
internal fun inAppQuoteScheduleDetailLine(
    row: InAppScheduleLines.InAppQuoteJobRow,
    zone: TimeZone,
    use24HourClock: Boolean,
): String? = formatInAppQuoteScheduleSlot(row, zone, use24HourClock)

/** Event / all-day row: "9:00 AM · " or "All day · ". */
private fun browseDayEventTimePrefix(
    ev: IndAppointment,
    zone: TimeZone,
    use24HourClock: Boolean,
): String {
    val sep = " · "
    return if (ev.allDay) {
        "All day$sep"
    } else {
        "${AppTimeFormat.formatInstantTime(ev.startTime, zone, use24HourClock)}$sep"
    }
}

/** Internal job row: "9:00 AM - 10:00 AM · " or "All day · ". */
private fun browseDayInternalJobTimePrefix(
    ev: IndAppointment,
    zone: TimeZone,
    use24HourClock: Boolean,
): String {
    val sep = " · "
    return if (ev.allDay) {
        "All day$sep"
    } else {
        val start = AppTimeFormat.formatInstantTime(ev.startTime, zone, use24HourClock)
        val end = AppTimeFormat.formatInstantTime(ev.endTime, zone, use24HourClock)
        "$start - $end$sep"
    }
}

private fun formatInAppQuoteScheduleSlot(
    row: InAppScheduleLines.InAppQuoteJobRow,
    zone: TimeZone,
    use24HourClock: Boolean,
): String? {
    // Without an epoch start, the slot begins on the scheduled date at the profile's work-day
    // start, and an unparsable date makes the whole function return null.
    val startMs: Long = row.scheduledStartEpochMillis ?: run {
        val day = OpsDates.parseIsoOrNull(row.scheduledDate) ?: return null
        val prof = ProfileManager.profile
        val startMin = prof.workDayStartMinutesFromMidnight.coerceIn(0, 1439)
        OpsDates.atStartOfDayEpochMillis(day, zone) + startMin * 60_000L
    }
    val startLabel = AppTimeFormat.formatInstantTime(startMs, zone, use24HourClock)
    // The row's own duration is used with a minimum of 1 minute, otherwise the profile default
    // clamped to 1..1440. For example, a 9:00 start with 90 minutes gives "9:00 AM - 10:30 AM" on
    // a 12-hour clock.
    val durMin = row.scheduledDurationMinutes?.coerceAtLeast(1)
        ?: ProfileManager.profile.defaultJobDurationMinutes.coerceIn(1, 1440)
    val endLabel = AppTimeFormat.formatInstantTime(
        startMs + durMin * 60_000L,
        zone,
        use24HourClock,
    )
    return "$startLabel - $endLabel"
}

private fun inAppQuoteScheduleSortMillis(
    row: InAppScheduleLines.InAppQuoteJobRow,
    undatedSortMillis: Long,
): Long = row.scheduledStartEpochMillis ?: undatedSortMillis

/**
 * Returns the slot followed by " · ", or "— · " when no slot can be formatted.
 */
private fun inAppQuoteScheduleTimePrefix(
    row: InAppScheduleLines.InAppQuoteJobRow,
    zone: TimeZone,
    use24HourClock: Boolean,
): String =
    formatInAppQuoteScheduleSlot(row, zone, use24HourClock)?.let { "$it · " }
        ?: "— · "

/**
 * Passes titles without a case-sensitive "JOB:" prefix, titles that resolve a clear target, titles
 * with no parsable quote id, and quotes that cannot be found. A found quote passes only when it is
 * approved, has a scheduled date, and its recurrence has an occurrence on dateKey.
 */
internal fun passesScheduleDeviceJobFilter(ev: IndAppointment, dateKey: String): Boolean {
    val t = ev.title.trim()
    if (!t.startsWith("JOB:")) return true
    if (InAppScheduleLines.resolveScheduleClearTargetForDeviceJobTitle(t, dateKey) != null) return true
    val qid = JobScheduleRules.parseQuoteIdFromJobTitle(t) ?: return true
    val q = ClientManager.findQuoteByQuoteId(qid) ?: return true
    if (!q.isApproved) return false
    val sd = q.scheduledDate ?: return false
    return ScheduleRecurrence.isOccurrenceOnDate(sd, q.scheduleRecurrenceRule, dateKey)
}
