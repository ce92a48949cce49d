/*
 * Builds the rows and title strings that an in-app week grid shows for one day, and formats a
 * quote's schedule as readable text. Each per-day method first normalizes the date key. It then
 * walks the clients and keeps approved quotes, or lead visits, whose stored date or recurrence
 * rule lands on that day. Overloads without a client list read from ClientManager. The time-range
 * formatter feeds the combined date-and-time label, and the device-title resolver reuses the
 * per-day quote rows to map a calendar event title back to a client and quote.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Schedule-derived titles for in-app week grids (approved quotes and lead visits).
 *
 * - In-app job rows are **approved quotes only**, on [Quote.scheduledDate] or one of its recurrences.
 * - Lead visits: [BusinessClient.leadVisitDate] or one of its recurrences.
 */
object InAppScheduleLines {

    /**
     * One approved quote on one day; scheduledDate holds the normalized day that was asked for,
     * not the quote's stored first date, so a recurring quote yields rows with different dates.
     */
    data class InAppQuoteJobRow(
        val clientId: String,
        val quoteId: String,
        val scheduledDate: String,
        val scheduledStartEpochMillis: Long?,
        val scheduledDurationMinutes: Int?,
        val titleLine: String,
    )

    data class InAppLeadVisitRow(
        val clientId: String,
        val titleLine: String,
    )

    fun quoteJobRowsForDate(dateKey: String): List<InAppQuoteJobRow> =
        quoteJobRowsForDate(dateKey, ClientManager.getAllClients())

    /**
     * Approved quotes whose schedule falls on [dateKey] (yyyy-MM-dd).
     */
    fun quoteJobRowsForDate(
        dateKey: String,
        clients: Iterable<BusinessClient>,
    ): List<InAppQuoteJobRow> {
        /**
         * An unparseable key yields an empty list instead of throwing.
         */
        val day = JobScheduleRules.normalizeScheduleDateKey(dateKey) ?: return emptyList()
        val out = mutableListOf<InAppQuoteJobRow>()
        for (c in clients) {
            for (q in c.quotes) {
                val raw = q.scheduledDate ?: continue
                // Unscheduled and unapproved quotes never produce rows, even when the recurrence
                // rule would match the day.
                if (!q.isApproved) continue
                if (ScheduleRecurrence.isOccurrenceOnDate(raw, q.scheduleRecurrenceRule, day)) {
                    out.add(
                        InAppQuoteJobRow(
                            clientId = c.id,
                            quoteId = q.quoteId,
                            scheduledDate = day,
                            scheduledStartEpochMillis = q.scheduledStartEpochMillis,
                            scheduledDurationMinutes = q.scheduledDurationMinutes,
                            titleLine = JobScheduleRules.formatJobTitle(c.displayName, q.quoteId),
                        ),
                    )
                }
            }
        }
        return out
    }

    /**
     * User-facing local time range for a quote's job, e.g. start and end joined by an en dash.
     * Null when the quote's scheduled date is not a parseable yyyy-MM-dd. End time = start +
     * [Quote.scheduledDurationMinutes] (at least 1) when set, else start +
     * [BusinessProfile.defaultJobDurationMinutes] clamped to [1..1440].
     */
    fun formatQuoteScheduleTimeRange(
        quote: Quote,
        zone: TimeZone = TimeZone.currentSystemDefault(),
        profile: BusinessProfile = ProfileManager.profile,
    ): String? {
        val raw = quote.scheduledDate ?: return null
        JobScheduleRules.normalizeScheduleDateKey(raw) ?: return null
        // The date check above runs on the raw string, but only the first ten trimmed characters
        // are parsed, so a value with a trailing time part still parses; a failed parse returns
        // null.
        val day = runCatching { LocalDate.parse(raw.trim().take(10)) }.getOrNull() ?: return null
        // Prefer the stored start time; otherwise start at the profile's work-day start.
        val startEpochMs = quote.scheduledStartEpochMillis ?: run {
            // Clamping to 0..1439 keeps the hour in 0..23 and the minute in 0..59; for example 510
            // becomes 08:30.
            val startMin = profile.workDayStartMinutesFromMidnight.coerceIn(0, 1439)
            day.atTime(startMin / 60, startMin % 60)
                .toInstant(zone)
                .toEpochMilliseconds()
        }
        // A stored duration of 0 or less becomes 1 minute; with no stored duration and a profile
        // default of 90, the end is start plus 5,400,000 ms.
        val durMinutes = quote.scheduledDurationMinutes?.coerceAtLeast(1)
            ?: profile.defaultJobDurationMinutes.coerceIn(1, 24 * 60)
        val endEpochMs = startEpochMs + durMinutes * 60_000L
        val use24h = profile.use24HourClock
        // Only the hour and minute are kept, so a job that crosses midnight shows something like
        // 23:00 – 01:00 with no day change.
        val startLt = Instant.fromEpochMilliseconds(startEpochMs).toLocalDateTime(zone).time
        val endLt = Instant.fromEpochMilliseconds(endEpochMs).toLocalDateTime(zone).time
        val startStr = WorkScheduleTime.formatHm(startLt.hour * 60 + startLt.minute, use24h)
        val endStr = WorkScheduleTime.formatHm(endLt.hour * 60 + endLt.minute, use24h)
        // U+2013 en dash with spaces.
        return "$startStr – $endStr"
    }

    /**
     * Combined "date · time-range" label.
     * Null only when the date is invalid; when the time range is null, falls back to just the date.
     */
    fun formatQuoteScheduleDateAndTime(
        quote: Quote,
        zone: TimeZone = TimeZone.currentSystemDefault(),
        profile: BusinessProfile = ProfileManager.profile,
    ): String? {
        // The same normalization failure that empties the per-day lists makes this label null.
        val dateKey = quote.scheduledDate
            ?.let(JobScheduleRules::normalizeScheduleDateKey)
            ?: return null
        val datePart = ProfileDateFormat.formatStoredIsoDate(
            dateKey,
            profile.dateDisplayStyle,
        )
        val timePart = formatQuoteScheduleTimeRange(quote, zone, profile)
        // When the time range is null, for example because the date prefix did not parse, only the
        // formatted date is returned.
        return if (timePart != null) "$datePart · $timePart" else datePart
    }

    /**
     * Resolve which CRM job line a device-calendar title refers to.
     * Returns (clientId, quoteId) or null.
     */
    fun resolveScheduleClearTargetForDeviceJobTitle(
        evTitle: String,
        dateKey: String,
    ): Pair<String, String>? {
        val trimmed = evTitle.trim()
        // If the key does not normalize, the raw key is passed on, and quoteJobRowsForDate then
        // returns no candidates.
        val day = JobScheduleRules.normalizeScheduleDateKey(dateKey) ?: dateKey
        // A quote token parsed from the title is tried first and wins whenever ClientManager
        // resolves it.
        JobScheduleRules.parseQuoteIdFromJobTitle(trimmed)?.let { token ->
            ClientManager.findClientAndQuoteIdForCalendarQuoteToken(token)?.let { return it }
        }
        val candidates = quoteJobRowsForDate(day)
        // Titles are compared case-insensitively against the approved jobs scheduled on that day.
        candidates.firstOrNull { it.titleLine.equals(trimmed, ignoreCase = true) }?.let {
            return it.clientId to it.quoteId
        }
        // A "JOB:" title that matched no row still resolves when the day has exactly one job row.
        if (trimmed.startsWith("JOB:") && candidates.size == 1) {
            val c = candidates.first()
            return c.clientId to c.quoteId
        }
        if (trimmed.startsWith("JOB:")) {
            // As a last resort, every quote is checked, approved or not and on any date, against
            // titles built from both displayName and name. The first match wins.
            for (c in ClientManager.getAllClients()) {
                for (q in c.quotes) {
                    val display = JobScheduleRules.formatJobTitle(c.displayName, q.quoteId)
                    val crm = JobScheduleRules.formatJobTitle(c.name, q.quoteId)
                    if (display.equals(trimmed, ignoreCase = true) || crm.equals(trimmed, ignoreCase = true)) {
                        return c.id to q.quoteId
                    }
                }
            }
        }
        return null
    }

    fun leadVisitRowsForDate(dateKey: String): List<InAppLeadVisitRow> =
        leadVisitRowsForDate(dateKey, ClientManager.getAllClients())

    fun leadVisitRowsForDate(
        dateKey: String,
        clients: Iterable<BusinessClient>,
    ): List<InAppLeadVisitRow> {
        // Lead visits follow the same rules as quote rows, with one row per client at most.
        val day = JobScheduleRules.normalizeScheduleDateKey(dateKey) ?: return emptyList()
        val out = mutableListOf<InAppLeadVisitRow>()
        for (c in clients) {
            val lv = c.leadVisitDate ?: continue
            if (ScheduleRecurrence.isOccurrenceOnDate(lv, c.leadVisitRecurrenceRule, day)) {
                out.add(
                    InAppLeadVisitRow(
                        clientId = c.id,
                        titleLine = JobScheduleRules.formatLeadVisitTitle(c.displayName),
                    ),
                )
            }
        }
        return out
    }

    fun quoteAndLeadTitlesForDate(dateKey: String): List<String> =
        quoteAndLeadTitlesForDate(dateKey, ClientManager.getAllClients())

    fun quoteAndLeadTitlesForDate(dateKey: String, clients: Iterable<BusinessClient>): List<String> {
        val jobs = quoteJobRowsForDate(dateKey, clients).map { it.titleLine }
        val leads = leadVisitRowsForDate(dateKey, clients).map { it.titleLine }
        // Job titles come before lead-visit titles, and duplicates are kept.
        return jobs + leads
    }
}
