package com.solsaza.logic

import com.solsaza.logic.model.Money
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Rules for allowed schedule dates, reminder lead time, default job duration, and
 * calendar event title/description for scheduled jobs.
 */
object JobScheduleRules {
    /** Stable `YYYY-MM-DD` for an ISO calendar date string; null if unparsable. */
    fun normalizeScheduleDateKey(raw: String): String? {
        val t = raw.trim()
        // Fast path keeps the first 10 characters whenever positions 4 and 7 are '-', so a
        // date-time such as "YYYY-MM-DDThh:mm" yields its date part. Other input must parse as a
        // full LocalDate.
        if (t.length >= 10 && t[4] == '-' && t[7] == '-') {
            return t.substring(0, 10)
        }
        return runCatching { LocalDate.parse(t).toString() }.getOrNull()
    }

    fun normalizedUnavailableDates(raw: Iterable<String>): Set<String> =
        raw.mapNotNull { normalizeScheduleDateKey(it) }.toSet()

    fun isUnavailableCalendarDate(dateInput: String, unavailableIsoDates: Set<String>): Boolean {
        val normalized = normalizeScheduleDateKey(dateInput) ?: return false
        // The unavailable set is normalized again on every call, so stored entries in any accepted
        // format still match.
        return normalized in normalizedUnavailableDates(unavailableIsoDates)
    }

    /** True when [dateInput] is a date the profile marks as schedulable (ISO day-of-week). */
    fun isAllowedJobScheduleDate(
        dateInput: String,
        workDays: Set<Int>,
        unavailableIsoDates: Set<String> = emptySet(),
    ): Boolean {
        // No work days means no date is schedulable.
        if (workDays.isEmpty()) return false
        val normalized = normalizeScheduleDateKey(dateInput) ?: return false
        if (normalized in normalizedUnavailableDates(unavailableIsoDates)) return false
        val date = runCatching { LocalDate.parse(normalized) }.getOrNull() ?: return false
        return date.dayOfWeek.isoDayNumber in workDays
    }

    /**
     * Keeps only dates that pass [isAllowedJobScheduleDate]; returns null otherwise.
     */
    fun sanitizedScheduledDateOrNull(raw: String?, workDays: Set<Int>): String? {
        if (raw.isNullOrBlank()) return null
        // Only work days are checked here; unavailable dates are not, because the default empty
        // set is used.
        if (!isAllowedJobScheduleDate(raw, workDays)) return null
        return normalizeScheduleDateKey(raw)
    }

    /**
     * Stored job dates are normalized to `YYYY-MM-DD`.
     * Day-of-week is not enforced here.
     */
    fun storedScheduledDateKeyOrNull(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return normalizeScheduleDateKey(raw)
    }

    fun formatJobTitle(clientName: String, quoteId: String): String =
        "JOB: $clientName (#$quoteId)"

    fun parseQuoteIdFromJobTitle(title: String): String? {
        // Takes the id from the last "(#id)" group in the title
        val t = title.trim()
        if (!t.startsWith("JOB:")) return null
        // The closing ')' is optional and the id stops at ')' or whitespace. The last match wins,
        // so "JOB: A (#x) (#Q12)" gives "Q12".
        val matches = Regex("""\(#([^)\s]+)\)?""").findAll(t).toList()
        if (matches.isEmpty()) return null
        val id = matches.last().groupValues[1].trim()
        return id.takeIf { it.isNotEmpty() }
    }

    fun formatLeadVisitTitle(clientName: String): String =
        "LEAD VISIT: $clientName"

    val automatedReminderMinutes: Int get() = ProfileManager.profile.jobReminderMinutes

    val defaultJobDurationMinutes: Int get() = ProfileManager.profile.defaultJobDurationMinutes

    /** Plain-text calendar event description. */
    fun formatCalendarDescription(quoteId: String, total: Money): String {
        return "Quote ID: $quoteId\nTotal: ${formatCurrency(total)}\nStatus: Accepted"
    }

    /**
     * Calculate when to send a reminder notification.
     * Logic: Start - (Travel + Prep). If the resulting alarm time < 7:00 AM, push to 7:00 PM the previous day.
     */
    fun calculateSmartReminderTime(
        startTimeMillis: Long, tripMinutes: Int, prepMinutes: Int, timeZone: TimeZone = TimeZone.currentSystemDefault()
    ): Instant {
        // A negative lead time is clamped to zero, so the reminder is never after the start. For
        // example, 30 trip + 15 prep = 45 min = 2_700_000 ms.
        val totalLeadTimeMs = (tripMinutes + prepMinutes).coerceAtLeast(0) * 60_000L
        val reminderInstant = Instant.fromEpochMilliseconds(startTimeMillis - totalLeadTimeMs)

        val reminderLdt = reminderInstant.toLocalDateTime(timeZone)
        // Uses the reminder's local hour. A 05:30 reminder moves to 19:00 on the previous calendar
        // day.
        return if (reminderLdt.hour < 7) { // Rule: If alarm triggers before 7:00 AM, push to evening before at 7:00 PM
            reminderLdt.date.minus(1, DateTimeUnit.DAY).atTime(19, 0).toInstant(timeZone)
        } else {
            reminderInstant
        }
    }

    /**
     * Automated suggestion for the next available time slot.
     * Respects CalendarNonBlockingKeywords and interim buffers.
     */
    fun calculateNextBestStartTimeMillis(
        date: LocalDate, existingAppointments: List<Appointment>, profile: BusinessProfile
    ): Long {
        val tz = TimeZone.currentSystemDefault()
        val startMin = profile.resolvedWorkDayWindowMinutes().first.toInt()
        var currentPointer = date.atTime(startMin / 60, startMin % 60).toInstant(tz).toEpochMilliseconds()

        // Only consider blocking events
        val blocking = existingAppointments.filter { 
            SchedulingCalendarFilter.shouldBlockScheduling(it.title, it.startTime, profile.calendarNonBlockingKeywords)
        }

        if (blocking.isEmpty()) return currentPointer
        
        // Sort blocking events by start time for correct gap-filling
        val sorted = blocking.mapNotNull { SchedulingCalendarFilter.parseAppointmentStartMillis(it.startTime, tz) }.sorted()

        for (startTime in sorted) {
            val endTime = startTime + (profile.defaultJobDurationMinutes * 60 * 1000)
            // Check if we fit before this blocker + interim buffer
            if (currentPointer + (profile.defaultJobDurationMinutes * 60 * 1000) + (profile.interimBufferMinutes * 60 * 1000) > startTime) {
                // Move past this blocker + buffer
                currentPointer = maxOf(currentPointer, endTime + (profile.interimBufferMinutes * 60 * 1000))
            } else {
                return currentPointer
            }
        }
        return currentPointer
    }

    private fun formatCurrency(money: Money): String {
        // Rounding happens before the split into dollars and cents.
        val m = if (ProfileManager.profile.cashRoundToNearestNickel) money.roundToNearestNickel() else money
        val totalCents = m.cents
        val dollars = totalCents / 100
        val cents = (totalCents % 100).toString().padStart(2, '0')
        return "\u0024$dollars.$cents"
    }
}
