/*
 * Works out the date until which a quote's pricing stays valid and words it for the document.
 * resolveAnchorDate picks the quote date, validThroughLabel adds the clamped day count and formats
 * the result with ProfileDateFormat, and validitySummaryLine wraps that in a sentence.
 */
package com.solsaza.logic.export

import com.solsaza.logic.DateDisplayStyle
import com.solsaza.logic.ProfileDateFormat
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

object DocumentQuoteValidity {

    fun resolveAnchorDate(quoteDateIso: String, quoteDateTimestamp: Long): LocalDate? {
        val iso = quoteDateIso.trim()
        // Only the first ten characters are parsed as an ISO date, so a longer date-time string
        // still works; a parse failure falls through to the epoch millis, which are read in the
        // system default time zone.
        if (iso.length >= 10) {
            runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()?.let { return it }
        }
        if (quoteDateTimestamp > 0L) {
            val zone = TimeZone.currentSystemDefault()
            return Instant.fromEpochMilliseconds(quoteDateTimestamp).toLocalDateTime(zone).date
        }
        return null
    }

    fun validThroughLabel(
        quoteDateIso: String,
        quoteDateTimestamp: Long,
        validityDays: Int,
        dateDisplayStyle: DateDisplayStyle
    ): String? {
        val anchor = resolveAnchorDate(quoteDateIso, quoteDateTimestamp) ?: return null
        val days = validityDays.coerceIn(1, 3650)
        val end = anchor.plus(DatePeriod(days = days))
        return ProfileDateFormat.formatLocalDate(end, dateDisplayStyle)
    }

    fun validitySummaryLine(
        quoteDateIso: String,
        quoteDateTimestamp: Long,
        validityDays: Int,
        dateDisplayStyle: DateDisplayStyle
    ): String {
        // Clamped here as well so the sentence shows the same count used for the date; for
        // example, 0 becomes 1 and 5000 becomes 3650.
        val days = validityDays.coerceIn(1, 3650)
        val through = validThroughLabel(quoteDateIso, quoteDateTimestamp, days, dateDisplayStyle)
        return if (through != null) {
            "Pricing is valid for $days days from the quote date (valid through $through)."
        } else {
            "Pricing is valid for $days days from the quote date."
        }
    }
}
