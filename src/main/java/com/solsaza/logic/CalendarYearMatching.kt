package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Calendar-year filtering for quotes and expenses using [kotlinx.datetime] and flexible string parsing.
 */
object CalendarYearMatching {

    /**
     * Anchored only at the start, so trailing text such as a time ("2024-03-05T10:00") still
     * matches; accepts '-' or '/' separators.
     */
    private val leadingIsoLike = Regex("^(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})")
    /**
     * Month/day/year order, and the whole trimmed string must match.
     */
    private val usDateSlash = Regex("^(\\d{1,2})/(\\d{1,2})/(\\d{4})$")

    private fun parseFlexibleLocalDate(raw: String): LocalDate? {
        val t = raw.trim()
        if (t.isEmpty()) return null

        // When this prefix matches but the date is invalid (e.g. "2024-13-01"), null is returned
        // without trying the other formats.
        leadingIsoLike.find(t)?.let { m ->
            val y = m.groupValues[1].toIntOrNull() ?: return@let
            val mo = m.groupValues[2].toIntOrNull() ?: return@let
            val d = m.groupValues[3].toIntOrNull() ?: return@let
            return runCatching { LocalDate(y, mo, d) }.getOrNull()
        }

        // Drops any time part after 'T' or a space and keeps at most 10 characters.
        val head = t.substringBefore('T').substringBefore(' ').take(10)
        runCatching { LocalDate.parse(head) }.getOrNull()?.let { return it }
        runCatching { LocalDate.parse(t) }.getOrNull()?.let { return it }

        usDateSlash.matchEntire(t)?.let { m ->
            val mo = m.groupValues[1].toIntOrNull() ?: return@let
            val d = m.groupValues[2].toIntOrNull() ?: return@let
            val y = m.groupValues[3].toIntOrNull() ?: return@let
            runCatching { LocalDate(y, mo, d) }.getOrNull()?.let { return it }
        }

        return null
    }

    fun calendarYearFromString(raw: String): Int? = parseFlexibleLocalDate(raw)?.year

    /**
     * Null if the millis cannot be converted for this zone.
     */
    fun yearFromEpochMillis(epochMs: Long, zone: TimeZone = TimeZone.currentSystemDefault()): Int? {
        return runCatching {
            Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(zone).year
        }.getOrNull()
    }

    /**
     * Prefer calendar date from [dateStr], then [dateTimestamp], else leading `yyyy` fallback.
     */
    fun quoteIsInCalendarYear(
        dateStr: String,
        dateTimestamp: Long,
        year: Int,
        zone: TimeZone = TimeZone.currentSystemDefault(),
    ): Boolean {
        // A parsable string decides the result, and the timestamp is then ignored.
        calendarYearFromString(dateStr)?.let { return it == year }
        // Zero means "no timestamp", so the epoch instant itself is never used.
        if (dateTimestamp != 0L) {
            yearFromEpochMillis(dateTimestamp, zone)?.let { return it == year }
        }
        // Last resort: "2024abc" counts for 2024.
        return dateStr.trim().startsWith(year.toString())
    }

    /** Same tolerance as [quoteIsInCalendarYear] without a stored timestamp. */
    fun expenseIsInCalendarYear(dateStr: String, year: Int): Boolean {
        calendarYearFromString(dateStr)?.let { return it == year }
        return dateStr.trim().startsWith(year.toString())
    }

    fun expenseIsInYearMonth(dateStr: String, year: Int, month: Int): Boolean =
        quoteIsInYearMonth(dateStr, 0L, year, month)

    /**
     * Calendar month match using flexible string parsing and/or [dateTimestamp].
     * [month] is 1–12.
     */
    fun quoteIsInYearMonth(
        dateStr: String,
        dateTimestamp: Long,
        year: Int,
        month: Int,
        zone: TimeZone = TimeZone.currentSystemDefault(),
    ): Boolean {
        // Throws IllegalArgumentException before any parsing.
        require(month in 1..12)
        // Month ordinal is 0-based, hence +1 to compare with 1–12.
        parseFlexibleLocalDate(dateStr)?.let { ld ->
            return ld.year == year && (ld.month.ordinal + 1) == month
        }
        if (dateTimestamp != 0L) {
            val ldt = runCatching {
                Instant.fromEpochMilliseconds(dateTimestamp).toLocalDateTime(zone)
            }.getOrNull() ?: return false
            return ldt.year == year && (ldt.month.ordinal + 1) == month
        }
        // Year 2024, month 3 gives "2024-03".
        val prefix = "$year-${month.toString().padStart(2, '0')}"
        return dateStr.trim().startsWith(prefix)
    }

    /** Whether this quote row counts toward booked revenue. */
    fun quoteCountsTowardRevenue(quote: Quote): Boolean =
        !quote.isDeclined && !quote.isArchived && quote.isApproved

    /**
     * String anchor for calendar revenue: **paid or accepted** date when present, else [Quote.date].
     * Trims the stored dates before use.
     */
    fun revenueRecognitionAnchor(quote: Quote): String {
        // Paid date wins over approved date, and blank values are skipped. The quote.date fallback
        // is returned untrimmed.
        quote.paidAt?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        quote.approvedAt?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return quote.date
    }

    /**
     * Whether an approved quote counts toward revenue **for this calendar month**, using
     * [revenueRecognitionAnchor] alone, so each quote counts in one month.
     */
    fun approvedQuoteRevenueInYearMonth(quote: Quote, year: Int, month: Int): Boolean {
        if (!quoteCountsTowardRevenue(quote)) return false
        val anchor = revenueRecognitionAnchor(quote)
        return quoteIsInYearMonth(anchor, quote.dateTimestamp, year, month)
    }

    /**
     * Whether an approved quote counts toward **calendar-year** revenue using the same anchor rules as the monthly check.
     */
    fun approvedQuoteRevenueInCalendarYear(quote: Quote, year: Int): Boolean {
        if (!quoteCountsTowardRevenue(quote)) return false
        val anchor = revenueRecognitionAnchor(quote)
        return quoteIsInCalendarYear(anchor, quote.dateTimestamp, year)
    }
}
