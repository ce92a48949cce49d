/*
 * Produces today's date in ISO form for storage and shows stored ISO dates in the chosen regional
 * order. Stored strings are cut to their first ten characters and parsed, and anything that does
 * not parse is returned as it was stored. The display styles split the ISO text on hyphens instead
 * of reading numeric fields, so month and day keep their leading zeros.
 */
package com.solsaza.logic

import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object ProfileDateFormat {
    fun todayIsoForStorage(): String {
        val tz = TimeZone.currentSystemDefault()
        return Clock.System.now().toLocalDateTime(tz).date.toString()
    }

    /** Formats stored ISO-8601 dates for common region formats (calendar date only). */
    fun formatStoredIsoDate(
        stored: String,
        style: DateDisplayStyle,
    ): String {
        // Taking ten characters drops any time part after a YYYY-MM-DD prefix, so a stored
        // timestamp still parses as its date.
        val normalized = stored.trim().take(10)
        val date = runCatching { LocalDate.parse(normalized) }.getOrNull()
            ?: return stored
        return formatLocalDate(date, style)
    }

    fun formatLocalDate(
        date: LocalDate,
        style: DateDisplayStyle,
    ): String =
        when (style) {
            DateDisplayStyle.ISO_YYYY_MM_DD -> date.toString()
            DateDisplayStyle.US_MM_DD_YYYY -> {
                val (y, m, d) = isoYearMonthDay(date) ?: return date.toString()
                "$m/$d/$y"
            }
            DateDisplayStyle.EU_DD_MM_YYYY -> {
                val (y, m, d) = isoYearMonthDay(date) ?: return date.toString()
                "$d/$m/$y"
            }
            // FOLLOW_SYSTEM does not read the device locale; it always uses month/day/year.
            DateDisplayStyle.FOLLOW_SYSTEM -> formatLocalDate(date, DateDisplayStyle.US_MM_DD_YYYY)
        }

    private fun isoYearMonthDay(date: LocalDate): IsoYmd? {
        val segments = date.toString().split('-')
        if (segments.size == 3 && segments.none { it.isEmpty() }) {
            return IsoYmd(
                year = segments[0],
                month = segments[1],
                day = segments[2],
            )
        }
        return null
    }

    private data class IsoYmd(
        val year: String,
        val month: String,
        val day: String,
    )
}
