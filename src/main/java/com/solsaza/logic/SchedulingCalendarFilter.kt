package com.solsaza.logic

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * Helpers for Calendar / scheduling ingestion.
 */
object SchedulingCalendarFilter {

    /**
     * False for date-only starts and for titles containing one of [nonBlockingKeywords]
     * (case-insensitive); true otherwise.
     */
    fun shouldBlockScheduling(
        title: String,
        startTimeIso: String,
        nonBlockingKeywords: List<String>,
    ): Boolean {
        // All-day starts never block, whatever the title, because this check runs before the
        // keyword rule.
        if (isDateOnlyStart(startTimeIso)) return false
        return !titleMatchesNonBlockingKeyword(title, nonBlockingKeywords)
    }

    /**
     * Timed device calendar events: applies only the keyword rule.
     */
    fun shouldBlockTimedDeviceEvent(title: String, nonBlockingKeywords: List<String>): Boolean =
        !titleMatchesNonBlockingKeyword(title, nonBlockingKeywords)

    /**
     * True for date-only appointment starts, e.g. `2026-05-01` or `2026-05-01Z`.
     */
    fun isDateOnlyStart(startTimeIso: String): Boolean {
        val t = startTimeIso.trim()
        // Only the dashes at index 4 and 7 are checked, not the digits. "2026-05-01T10:00" has the
        // leftover "T10:00", so it is timed.
        if (t.length < 10) return false
        val head = t.take(10)
        if (head.length != 10 || head[4] != '-' || head[7] != '-') return false
        if (t.length == 10) return true
        val rest = t.drop(10).trim()
        return rest.isEmpty() || rest == "Z" || rest == "z"
    }

    private fun titleMatchesNonBlockingKeyword(title: String, keywords: List<String>): Boolean {
        // With no keywords nothing matches, so every timed event blocks.
        if (keywords.isEmpty()) return false
        val lower = title.lowercase()
        return keywords.any { k ->
            val kw = k.trim()
            // Blank keywords are skipped, since contains("") would match every title.
            kw.isNotEmpty() && lower.contains(kw.lowercase())
        }
    }

    /**
     * Epoch millis of an ISO appointment start read as local time in [tz], or null if date-only /
     * unparseable. Starts without a full time of day default to 09:00.
     */
    fun parseAppointmentStartMillis(iso: String, tz: TimeZone): Long? {
        // Date-only starts return null here instead of getting the 09:00 default.
        if (isDateOnlyStart(iso)) return null
        val raw = iso.trim()
        if (raw.length < 10) return null
        val normalized = when {
            // take(19) drops fractions and any offset or "Z". "2026-05-01 14:30:00+02:00" becomes
            // "2026-05-01T14:30:00", which is then read in tz.
            raw.length >= 16 -> raw.take(19).replace(" ", "T")
            else -> raw.take(10) + "T09:00:00"
        }
        // Unparseable input yields null rather than throwing.
        return runCatching {
            LocalDateTime.parse(normalized).toInstant(tz).toEpochMilliseconds()
        }.getOrNull()
    }
}
