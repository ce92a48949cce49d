/*
 * Turns schedule recurrence rules, written as semicolon-separated KEY=VALUE strings, into labels,
 * date matches and expanded date sets for anchors held as date keys. Builders such as
 * weeklyOnWeekday and monthlyOnOrdinalWeekday write rule strings. parseRrule reads FREQ, INTERVAL
 * and BYDAY back into one of the Parsed shapes. Every public reader first passes the rule through
 * normalizeOrNull, so a blank or CUSTOM rule means a single non-repeating date. isOccurrenceOnDate
 * checks one candidate, while expandOccurrenceDatesUntil lists dates from the anchor to an
 * inclusive end; the heatmap functions gather these over all clients up to one shared end date
 * computed first.
 */
package com.solsaza.logic

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus

/**
 * Supported recurrence rules for schedule dates.
 *
 * ## EXAMPLES
 * - `FREQ=WEEKLY` / `INTERVAL=2` — same weekday as anchor.
 * - `FREQ=WEEKLY;BYDAY=FR` / `INTERVAL=2;BYDAY=FR` — certain weekdays (ISO Mon–Sun).
 * - `FREQ=MONTHLY` / `INTERVAL=2` — same day-of-month.
 * - `FREQ=MONTHLY;BYDAY=1FR` — Nth weekday in month (`-1FR` = last Friday).
 * - `FREQ=MONTHLY` / `INTERVAL=2;BYDAY=FR` — every N months on given weekdays.
 */
object ScheduleRecurrence {
    /**
     * Bounds every expansion and matching loop so a distant end date, or a rule that never lands
     * on the candidate, cannot run without limit; some loops count steps or months visited against
     * it and others count collected dates.
     */
    private const val MAX_OCCURRENCES = 520

    /** ISO weekday 1=Monday … 7=Sunday */
    private val BYDAY_TO_ISO =
        mapOf(
            "MO" to 1,
            "TU" to 2,
            "WE" to 3,
            "TH" to 4,
            "FR" to 5,
            "SA" to 6,
            "SU" to 7,
        )

    /**
     * Inverse of BYDAY_TO_ISO, used by the builders to turn an ISO weekday number back into its
     * two-letter code.
     */
    private val ISO_TO_BYDAY = BYDAY_TO_ISO.entries.associate { it.value to it.key }

    fun normalizeOrNull(rule: String?): String? {
        // Null, empty or whitespace-only rules yield null, which every caller treats as "does not
        // repeat".
        val r = rule?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The CUSTOM marker, in any letter case, is also treated as no rule, so it never reaches
        // parseRrule.
        if (r.equals("CUSTOM", ignoreCase = true)) return null
        return r
    }

    /** ISO weekday 1=Monday … 7=Sunday */
    fun weekdayLabel(isoDay: Int): String =
        when (isoDay) {
            // Any value outside 1..7 falls through to the generic word "day".
            1 -> "Monday"
            2 -> "Tuesday"
            3 -> "Wednesday"
            4 -> "Thursday"
            5 -> "Friday"
            6 -> "Saturday"
            7 -> "Sunday"
            else -> "day"
        }

    fun isoDayFromLocalDate(date: LocalDate): Int = date.dayOfWeek.isoDayNumber

    fun weeklyOnWeekday(
        isoDay: Int,
        intervalWeeks: Int = 1,
    ): String {
        // An ISO day outside 1..7 silently becomes Monday's code.
        val code = ISO_TO_BYDAY[isoDay] ?: "MO"
        // An interval of 1 or less omits INTERVAL, which parseRrule reads back as 1; larger values
        // are clamped to 104, the parser's own limit. For example, weeklyOnWeekday(5, 2) gives
        // "FREQ=WEEKLY;INTERVAL=2;BYDAY=FR".
        return if (intervalWeeks <= 1) {
            "FREQ=WEEKLY;BYDAY=$code"
        } else {
            "FREQ=WEEKLY;INTERVAL=${intervalWeeks.coerceIn(1, 104)};BYDAY=$code"
        }
    }

    fun monthlyOnOrdinalWeekday(
        isoDay: Int,
        ordinal: Int,
        intervalMonths: Int = 1,
    ): String {
        val code = ISO_TO_BYDAY[isoDay] ?: "MO"
        // Only -1 and 1..5 are kept; any other ordinal becomes 1. So (5, -1) gives
        // "FREQ=MONTHLY;BYDAY=-1FR", while an ordinal of 7 gives "BYDAY=1FR".
        val ordPrefix =
            when {
                ordinal == -1 -> "-1"
                ordinal in 1..5 -> ordinal.toString()
                else -> "1"
            }
        return buildString {
            append("FREQ=MONTHLY")
            if (intervalMonths > 1) {
                append(";INTERVAL=${intervalMonths.coerceIn(1, 104)}")
            }
            // The numeric prefix is what makes parseRrule choose MonthlyByWeekdayOrdinal rather
            // than MonthlyEveryWeekday.
            append(";BYDAY=$ordPrefix$code")
        }
    }

    /**
     * With no BYDAY the parser reads this as MonthlySameDay, stepping from the anchor's date by
     * whole months.
     */
    fun monthlySameDate(intervalMonths: Int = 1): String =
        if (intervalMonths <= 1) {
            "FREQ=MONTHLY"
        } else {
            "FREQ=MONTHLY;INTERVAL=${intervalMonths.coerceIn(1, 104)}"
        }

    /**
     * Counts the days sharing the date's weekday from the 1st of its month through the date
     * itself. For the 15th, days 1, 8 and 15 match, giving 3. It never returns -1, so a "last"
     * ordinal has to be chosen by the caller.
     */
    fun weekdayOrdinalInMonth(date: LocalDate): Int {
        var count = 0
        var cursor = LocalDate(date.year, date.month, 1)
        while (cursor <= date) {
            if (cursor.dayOfWeek.isoDayNumber == date.dayOfWeek.isoDayNumber) count++
            cursor = cursor.plus(DatePeriod(days = 1))
        }
        // A month holds at most five of any weekday, so the clamp only keeps the result within the
        // 1..5 range the builder accepts.
        return count.coerceIn(1, 5)
    }

    /**
     * The result completes phrases such as "on the last Friday"; unlisted ordinals are shown as
     * plain numbers.
     */
    fun ordinalLabel(ordinal: Int): String =
        when (ordinal) {
            1 -> "1st"
            2 -> "2nd"
            3 -> "3rd"
            4 -> "4th"
            5 -> "5th"
            -1 -> "last"
            else -> ordinal.toString()
        }

    /** Human-readable schedule label for UI; null when not repeating. */
    fun displayLabel(
        rule: String?,
        anchorKey: String? = null,
    ): String? {
        // A rule whose FREQ is not supported still gets a generic label rather than null.
        val r = normalizeOrNull(rule) ?: return null
        val parsed = parseRrule(r) ?: return "Repeats (custom rule)"
        // The anchor only feeds the multi-week label below; an invalid key leaves it null, and
        // that label falls back to the word "weekday".
        val anchorDate =
            anchorKey
                ?.let { JobScheduleRules.normalizeScheduleDateKey(it) }
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        return when (parsed) {
            is Parsed.WeeklySameWeekday ->
                if (parsed.interval <= 1) {
                    "Repeats weekly"
                } else {
                    val day = anchorDate?.let { weekdayLabel(it.dayOfWeek.isoDayNumber) } ?: "weekday"
                    "Every ${parsed.interval} weeks on $day"
                }
            is Parsed.WeeklyByDays -> {
                // Only the lowest ISO day is named, so BYDAY=MO,FR is labelled "Weekly on Monday".
                val day = weekdayLabel(parsed.isoDays.minOrNull() ?: 1)
                if (parsed.interval <= 1) "Weekly on $day" else "Every ${parsed.interval} weeks on $day"
            }
            is Parsed.MonthlySameDay ->
                if (parsed.interval <= 1) "Repeats monthly" else "Every ${parsed.interval} months"
            is Parsed.MonthlyByWeekdayOrdinal -> {
                val day = weekdayLabel(parsed.isoDay)
                val ord = ordinalLabel(parsed.ordinal)
                if (parsed.interval <= 1) {
                    "Monthly on the $ord $day"
                } else {
                    "Every ${parsed.interval} months on the $ord $day"
                }
            }
            is Parsed.MonthlyEveryWeekday -> {
                val day = weekdayLabel(parsed.isoDays.minOrNull() ?: 1)
                if (parsed.interval <= 1) "Monthly on $day" else "Every ${parsed.interval} months on $day"
            }
        }
    }

    /**
     * Whether [candidateKey] matches the schedule defined by anchor + [rrule].
     * Without a rule, only the anchor date matches.
     */
    fun isOccurrenceOnDate(
        anchorKey: String?,
        rrule: String?,
        candidateKey: String,
    ): Boolean {
        // Both keys pass through the shared date-key normalisation and must parse as ISO dates;
        // any failure means no match.
        if (anchorKey == null) return false
        val anchorNorm = JobScheduleRules.normalizeScheduleDateKey(anchorKey) ?: return false
        val candNorm = JobScheduleRules.normalizeScheduleDateKey(candidateKey) ?: return false
        val anchor = runCatching { LocalDate.parse(anchorNorm) }.getOrNull() ?: return false
        val cand = runCatching { LocalDate.parse(candNorm) }.getOrNull() ?: return false
        // With no rule, only the anchor itself matches, compared as normalized keys.
        val rule = normalizeOrNull(rrule) ?: return anchorNorm == candNorm
        if (cand < anchor) return false
        // An unsupported rule such as FREQ=DAILY also reduces to anchor-only matching.
        val parsed = parseRrule(rule) ?: return anchor == cand
        return when (parsed) {
            is Parsed.WeeklySameWeekday -> {
                // The candidate must share the anchor's weekday and lie a whole multiple of 7 ×
                // interval days later. With INTERVAL=2, dates 14 and 28 days on match, but 7 days
                // on does not.
                cand.dayOfWeek == anchor.dayOfWeek &&
                    (anchor.daysUntil(cand) >= 0 && (anchor.daysUntil(cand) % (7 * parsed.interval) == 0))
            }
            is Parsed.MonthlySameDay -> monthlyMatches(anchor, cand, parsed.interval)
            is Parsed.WeeklyByDays -> {
                // Weekly rules with BYDAY are matched by expanding the schedule up to the
                // candidate and searching it. A candidate past MAX_OCCURRENCES collected dates is
                // therefore not found.
                expandOccurrenceDatesUntil(anchor, rule, cand).contains(cand)
            }
            is Parsed.MonthlyByWeekdayOrdinal ->
                monthlyOrdinalMatches(anchor, cand, parsed.interval, parsed.isoDay, parsed.ordinal)
            is Parsed.MonthlyEveryWeekday ->
                monthlyEveryWeekdayMatches(anchor, cand, parsed.interval, parsed.isoDays)
        }
    }

    /**
     * Steps forward from the anchor by the interval in months until reaching or passing the
     * candidate, then requires an exact hit. Each step adds months to the previous result rather
     * than to the anchor. After MAX_OCCURRENCES steps the loop stops and the result is whatever
     * date was reached.
     */
    private fun monthlyMatches(
        anchor: LocalDate,
        cand: LocalDate,
        interval: Int,
    ): Boolean {
        var t = anchor
        var n = 0
        while (t < cand && n < MAX_OCCURRENCES) {
            t = t.plus(DatePeriod(months = interval))
            n++
        }
        return t == cand
    }

    private fun monthlyOrdinalMatches(
        anchor: LocalDate,
        cand: LocalDate,
        interval: Int,
        isoDay: Int,
        ordinal: Int,
    ): Boolean {
        // The candidate must itself be the chosen ordinal weekday of its own month before the
        // expansion runs.
        val occ = nthWeekdayInMonth(cand.year, cand.month, isoDay, ordinal) ?: return false
        if (occ != cand) return false
        if (occ < anchor) return false
        // Expanding only up to the candidate confirms that its month lies a whole number of
        // intervals from the anchor's month.
        return expandMonthlyOrdinal(anchor, interval, isoDay, ordinal, cand).contains(cand)
    }

    private fun monthlyEveryWeekdayMatches(
        anchor: LocalDate,
        cand: LocalDate,
        interval: Int,
        isoDays: Set<Int>,
    ): Boolean {
        if (cand.dayOfWeek.isoDayNumber !in isoDays) return false
        if (cand < anchor) return false
        // Months are counted from the first of the anchor's month. With INTERVAL=2 and an anchor
        // in March, a listed weekday in May that is on or after the anchor matches, but one in
        // April does not.
        var monthStart = LocalDate(anchor.year, anchor.month, 1)
        repeat(MAX_OCCURRENCES) {
            if (monthStart.year == cand.year && monthStart.month == cand.month) {
                return cand >= anchor
            }
            // Once the stepped month start passes the candidate, the candidate's month was skipped
            // by the interval.
            if (monthStart > cand) return false
            monthStart = monthStart.plus(DatePeriod(months = interval))
        }
        return false
    }

    /**
     * All occurrence date keys from [anchorKey] through [inclusiveEnd] (inclusive).
     * Empty set when the anchor key is not a valid date.
     */
    fun occurrenceDateKeysInRange(
        anchorKey: String,
        rrule: String?,
        inclusiveEnd: LocalDate,
    ): Set<String> {
        // An anchor key that fails normalization or parsing yields an empty set.
        val anchorNorm = JobScheduleRules.normalizeScheduleDateKey(anchorKey) ?: return emptySet()
        val anchor = runCatching { LocalDate.parse(anchorNorm) }.getOrNull() ?: return emptySet()
        // With no rule, the set holds just the anchor's normalized key, and only when the anchor
        // is not after the end.
        val rule = normalizeOrNull(rrule) ?: return if (anchor <= inclusiveEnd) setOf(anchorNorm) else emptySet()
        // Dates become keys again through LocalDate.toString, the ISO year-month-day form.
        return expandOccurrenceDatesUntil(anchor, rule, inclusiveEnd).map { it.toString() }.toSet()
    }

    /**
     * One shape per supported rule. parseRrule keeps every interval in 1..104 and fills each
     * isoDays set with at least one value from 1..7.
     */
    private sealed class Parsed {
        data class WeeklySameWeekday(val interval: Int) : Parsed()

        data class WeeklyByDays(val interval: Int, val isoDays: Set<Int>) : Parsed()

        data class MonthlySameDay(val interval: Int) : Parsed()

        data class MonthlyByWeekdayOrdinal(val interval: Int, val isoDay: Int, val ordinal: Int) : Parsed()

        data class MonthlyEveryWeekday(val interval: Int, val isoDays: Set<Int>) : Parsed()
    }

    /**
     * ordinal is null when the BYDAY token had no numeric prefix, as in FR rather than -1FR.
     */
    private data class ByDayToken(val ordinal: Int?, val isoDay: Int)

    /**
     * Epoch day 0 (1970-01-01) is a Thursday, so days are shifted by three to count ISO weeks,
     * Monday through Sunday. An INTERVAL above 1 with BYDAY groups days by these
     * weeks.
     */
    private fun epochWeek(d: LocalDate): Long {
        val days = d.toEpochDays()
        /**
         * The shift of three starts each block of seven on a Monday. Epoch days -3 through 3 fall
         * in week 0, and day 4, a Monday, begins week 1. floorDiv keeps days before -3 in negative
         * weeks instead of rounding them toward zero.
         */
        return (days + 3L).floorDiv(7L)
    }

    private fun parseRrule(rrule: String): Parsed? {
        var freq: String? = null
        var interval = 1
        var byday: String? = null
        // Parts with no '=' or a leading '=' are skipped. Keys are case-insensitive, unknown keys
        // are ignored, and a repeated key keeps its last value.
        rrule.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { part ->
            val eq = part.indexOf('=')
            if (eq <= 0) return@forEach
            val key = part.substring(0, eq).trim().uppercase()
            val value = part.substring(eq + 1).trim()
            when (key) {
                "FREQ" -> freq = value.uppercase()
                "INTERVAL" -> interval = value.uppercase().toIntOrNull()?.coerceIn(1, 104) ?: 1
                "BYDAY" -> byday = value.uppercase()
            }
        }
        val byTokens = parseByDayTokens(byday)
        // Ordinals are dropped here, so in a weekly rule BYDAY=1FR acts like BYDAY=FR.
        val byIsoNonNull = byTokens?.map { it.isoDay }?.toSet()
        // A missing FREQ, or any FREQ other than WEEKLY or MONTHLY, returns null, which callers
        // treat as an unsupported rule.
        return when {
            freq == "WEEKLY" -> {
                if (byIsoNonNull.isNullOrEmpty()) {
                    Parsed.WeeklySameWeekday(interval)
                } else {
                    Parsed.WeeklyByDays(interval, byIsoNonNull)
                }
            }
            freq == "MONTHLY" -> {
                // Only the first BYDAY token decides whether the rule is ordinal. "1FR,MO" becomes
                // the first Friday alone, while "MO,1FR" becomes every Monday and Friday of the
                // month.
                val ordinalToken = byTokens?.firstOrNull()
                when {
                    ordinalToken?.ordinal != null ->
                        Parsed.MonthlyByWeekdayOrdinal(
                            interval = interval,
                            isoDay = ordinalToken.isoDay,
                            ordinal = ordinalToken.ordinal,
                        )
                    byIsoNonNull.isNullOrEmpty() ->
                        Parsed.MonthlySameDay(interval)
                    else ->
                        Parsed.MonthlyEveryWeekday(interval, byIsoNonNull)
                }
            }
            else -> null
        }
    }

    /**
     * Splits a BYDAY value on commas and drops blank tokens and unknown day codes. An empty result
     * is returned as null, so callers see no BYDAY at all.
     */
    private fun parseByDayTokens(s: String?): List<ByDayToken>? {
        if (s.isNullOrBlank()) return null
        return s.split(',').mapNotNull { token ->
            val t = token.trim().uppercase()
            if (t.isEmpty()) return@mapNotNull null
            // Accepts an optional signed number followed by two letters, as in FR, 2TU or -1SU.
            val ordinalMatch = Regex("""^(-?[0-9]+)?([A-Z]{2})$""").matchEntire(t)
            if (ordinalMatch != null) {
                val ordRaw = ordinalMatch.groupValues[1]
                val code = ordinalMatch.groupValues[2]
                val isoDay = BYDAY_TO_ISO[code] ?: return@mapNotNull null
                // A prefix too large for Int leaves ordinal null, so the token counts as a plain
                // weekday.
                val ordinal = ordRaw.takeIf { it.isNotEmpty() }?.toIntOrNull()
                ByDayToken(ordinal, isoDay)
            } else {
                // Tokens that do not fit the pattern are read by their first two letters, so
                // FRIDAY counts as FR.
                val isoDay = BYDAY_TO_ISO[t.take(2)] ?: return@mapNotNull null
                ByDayToken(null, isoDay)
            }
        }.takeIf { it.isNotEmpty() }
    }

    /**
     * Expands occurrences from [anchor] through [inclusiveEnd] (inclusive).
     * Falls back to anchor-only when the rule is unsupported.
     */
    private fun expandOccurrenceDatesUntil(
        anchor: LocalDate,
        rrule: String,
        inclusiveEnd: LocalDate,
    ): List<LocalDate> {
        // An unsupported rule yields just the anchor, and only when the anchor is within range.
        val parsed = parseRrule(rrule) ?: return if (anchor <= inclusiveEnd) listOf(anchor) else emptyList()
        return when (parsed) {
            is Parsed.WeeklySameWeekday -> {
                val out = ArrayList<LocalDate>(64)
                var d = anchor
                var n = 0
                // n counts each date added, so at most MAX_OCCURRENCES dates come back.
                while (d <= inclusiveEnd && n++ < MAX_OCCURRENCES) {
                    out.add(d)
                    d = d.plus(DatePeriod(days = 7 * parsed.interval))
                }
                out
            }
            is Parsed.MonthlySameDay -> {
                val out = ArrayList<LocalDate>(64)
                var d = anchor
                var n = 0
                while (d <= inclusiveEnd && n++ < MAX_OCCURRENCES) {
                    out.add(d)
                    // Each step adds the interval to the previous date, not to the anchor.
                    d = d.plus(DatePeriod(months = parsed.interval))
                }
                out
            }
            is Parsed.WeeklyByDays -> {
                val out = ArrayList<LocalDate>(64)
                // Weeks are counted from the anchor's ISO week. With INTERVAL=2 and BYDAY=MO,FR
                // from a Wednesday anchor, that week's Friday comes first, then Monday and Friday
                // two weeks on; the Monday before the anchor is never visited because the walk
                // starts at the anchor.
                val startWeek = epochWeek(anchor)
                var d = anchor
                while (d <= inclusiveEnd && out.size < MAX_OCCURRENCES) {
                    val week = epochWeek(d)
                    if (d >= anchor &&
                        (week - startWeek) % parsed.interval == 0L &&
                        d.dayOfWeek.isoDayNumber in parsed.isoDays
                    ) {
                        out.add(d)
                    }
                    // The walk moves one day at a time, so its cost grows with the span to the end
                    // date, not with the number of hits.
                    d = d.plus(DatePeriod(days = 1))
                }
                out
            }
            is Parsed.MonthlyByWeekdayOrdinal ->
                expandMonthlyOrdinal(anchor, parsed.interval, parsed.isoDay, parsed.ordinal, inclusiveEnd)
            is Parsed.MonthlyEveryWeekday ->
                expandMonthlyEveryWeekday(anchor, parsed.interval, parsed.isoDays, inclusiveEnd)
        }
    }

    /**
     * Visits month starts from the anchor's month in steps of intervalMonths. It keeps the chosen
     * ordinal weekday of each month when it falls between anchor and end. A month lacking that
     * weekday, such as one with no fifth Monday, adds nothing.
     */
    private fun expandMonthlyOrdinal(
        anchor: LocalDate,
        intervalMonths: Int,
        isoDay: Int,
        ordinal: Int,
        inclusiveEnd: LocalDate,
    ): List<LocalDate> {
        val out = ArrayList<LocalDate>(64)
        var monthStart = LocalDate(anchor.year, anchor.month, 1)
        repeat(MAX_OCCURRENCES) {
            nthWeekdayInMonth(monthStart.year, monthStart.month, isoDay, ordinal)?.let { occ ->
                if (occ >= anchor && occ <= inclusiveEnd) out.add(occ)
            }
            // The stop check comes after the month is examined, so the month containing
            // inclusiveEnd is still searched. At most MAX_OCCURRENCES months are visited.
            if (monthStart > inclusiveEnd) return out
            monthStart = monthStart.plus(DatePeriod(months = intervalMonths))
        }
        return out
    }

    private fun expandMonthlyEveryWeekday(
        anchor: LocalDate,
        intervalMonths: Int,
        isoDays: Set<Int>,
        inclusiveEnd: LocalDate,
    ): List<LocalDate> {
        val out = ArrayList<LocalDate>(128)
        var monthStart = LocalDate(anchor.year, anchor.month, 1)
        var visited = 0
        while (visited++ < MAX_OCCURRENCES && monthStart <= inclusiveEnd) {
            // Last day of the month: the first of the next month minus one day.
            val monthEnd = monthStart.plus(DatePeriod(months = 1)).plus(DatePeriod(days = -1))
            var d = monthStart
            // The inner walk also stops at the end date, so a final partial month is cut short.
            while (d <= monthEnd && d <= inclusiveEnd) {
                // Days of the anchor's month that come before the anchor are skipped.
                if (d >= anchor && d.dayOfWeek.isoDayNumber in isoDays) {
                    out.add(d)
                }
                d = d.plus(DatePeriod(days = 1))
            }
            monthStart = monthStart.plus(DatePeriod(months = intervalMonths))
        }
        return out
    }

    /**
     * Walks forward from the 1st to find the ordinal-th matching ISO weekday, or backward from the
     * last day when ordinal is -1. Returns null for other ordinals below 1, and when the month has
     * too few matches, such as a fifth Tuesday in a month with four.
     */
    fun nthWeekdayInMonth(
        year: Int,
        month: Month,
        isoDay: Int,
        ordinal: Int,
    ): LocalDate? {
        val first = LocalDate(year, month, 1)
        val last = first.plus(DatePeriod(months = 1)).plus(DatePeriod(days = -1))
        if (ordinal == -1) {
            var d = last
            while (d.month == month) {
                if (d.dayOfWeek.isoDayNumber == isoDay) return d
                d = d.plus(DatePeriod(days = -1))
            }
            return null
        }
        if (ordinal < 1) return null
        var count = 0
        var d = first
        while (d.month == month) {
            if (d.dayOfWeek.isoDayNumber == isoDay) {
                count++
                if (count == ordinal) return d
            }
            d = d.plus(DatePeriod(days = 1))
        }
        return null
    }

    fun allQuoteScheduleDateKeys(
        clients: Iterable<BusinessClient>,
        inclusiveEnd: LocalDate,
    ): Set<String> {
        // LinkedHashSet keeps the order in which dates are first seen across clients and quotes,
        // and a date repeated between quotes appears once.
        val out = LinkedHashSet<String>()
        clients.forEach { client ->
            client.quotes.forEach { q ->
                val anchor = q.scheduledDate
                // Quotes that are unapproved or have no scheduled date add nothing.
                if (anchor != null && q.isApproved) {
                    out.addAll(occurrenceDateKeysInRange(anchor, q.scheduleRecurrenceRule, inclusiveEnd))
                }
            }
        }
        return out
    }

    /**
     * Latest date to expand schedule occurrences to: ten years after [today], or 800 days past
     * the latest approved quote or lead visit anchor when that is later.
     */
    fun quoteScheduleHeatmapInclusiveEnd(
        clients: Iterable<BusinessClient>,
        today: LocalDate,
    ): LocalDate {
        // The default horizon is 3650 days after today.
        var end = today.plus(DatePeriod(days = 3650))
        for (client in clients) {
            for (q in client.quotes) {
                val raw = q.scheduledDate ?: continue
                // Only approved quotes widen the horizon, while lead visit dates below widen it
                // with no approval check. Anchors that fail normalization or parsing are skipped.
                if (q.isApproved) {
                    val anchor = JobScheduleRules.normalizeScheduleDateKey(raw)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: continue
                    // With the horizon at 3650 days, an anchor 3000 days ahead pushes the end to
                    // 3800 days ahead.
                    end = maxOf(end, anchor.plus(DatePeriod(days = 800)))
                }
            }
            client.leadVisitDate?.let { lv ->
                JobScheduleRules.normalizeScheduleDateKey(lv)?.let { key ->
                    runCatching { LocalDate.parse(key) }.getOrNull()?.let { anchor ->
                        end = maxOf(end, anchor.plus(DatePeriod(days = 800)))
                    }
                }
            }
        }
        return end
    }

    /**
     * Occurrence date keys of approved quotes plus each client's [BusinessClient.leadVisitDate] with
     * [BusinessClient.leadVisitRecurrenceRule], up to [quoteScheduleHeatmapInclusiveEnd].
     */
    fun allScheduleHeatmapDateKeys(
        clients: Iterable<BusinessClient>,
        today: LocalDate,
    ): Set<String> {
        // The end is computed once so quote and lead visit expansions share the same horizon.
        val end = quoteScheduleHeatmapInclusiveEnd(clients, today)
        val out = allQuoteScheduleDateKeys(clients, end).toMutableSet()
        for (client in clients) {
            // Lead visits expand with their own recurrence rule, with no approval check.
            val lv = client.leadVisitDate ?: continue
            out.addAll(
                occurrenceDateKeysInRange(
                    anchorKey = lv,
                    rrule = client.leadVisitRecurrenceRule,
                    inclusiveEnd = end,
                ),
            )
        }
        return out
    }
}
