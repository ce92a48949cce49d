package com.solsaza.core

import java.util.Locale
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Shared date/time policy.
 *
 * All "clock" time uses [systemTimeZone], the current system default zone, converting
 * [Clock.System.now] with `toLocalDateTime`. Day ranges are epoch-millisecond bounds taken from
 * midnights in that zone via [atStartOfDayEpochMillis].
 */
object OpsDates {

  /**
   * The default zone is read on every call, so a device zone change applies to the next call.
   */
  fun systemTimeZone(): TimeZone =
    TimeZone.currentSystemDefault()

  /** Current calendar date in [zone] (defaults to device default zone). */
  fun today(zone: TimeZone = systemTimeZone()): LocalDate =
    Clock.System.now().toLocalDateTime(zone).date

  fun epochMillisNow(): Long =
    Clock.System.now().toEpochMilliseconds()

  /** Parses [LocalDate] ISO-8601 (`yyyy-MM-dd`). Rethrow nothing — blank/invalid → null. */
  fun parseIsoOrNull(raw: String): LocalDate? =
    try {
      // Surrounding whitespace is tolerated. Blank or malformed input throws inside parse and
      // becomes null.
      LocalDate.parse(raw.trim())
    } catch (_: Throwable) {
      null
    }

  /** `LocalDate` `toString()` is stable ISO-8601 (`yyyy-MM-dd`). */
  fun toIsoString(date: LocalDate): String = date.toString()

  /** Normalizes any calendar day to the first day of its month. */
  fun firstOfMonth(date: LocalDate): LocalDate =
    LocalDate(date.year, date.month, 1)

  /** Epoch millis of midnight at the start of [date] in [zone]. */
  fun atStartOfDayEpochMillis(date: LocalDate, zone: TimeZone = systemTimeZone()): Long =
    date.atStartOfDayIn(zone).toEpochMilliseconds()

  /** Calendar day of an instant in [zone] (device default today unless overridden). */
  fun localDateFromEpochMillis(millis: Long, zone: TimeZone = systemTimeZone()): LocalDate =
    Instant.fromEpochMilliseconds(millis).toLocalDateTime(zone).date

  /**
   * Device calendar fetch window: yesterday → 120 days ahead,
   * anchored to **calendar days in [zone]** (midnight in that zone), not UTC instants.
   */
  fun deviceCalendarFetchRangeMillis(zone: TimeZone = systemTimeZone()): Pair<Long, Long> {
    // The anchor is the calendar date in zone, so the window moves at local midnight rather than
    // UTC midnight.
    val anchor = today(zone)
    // If today is day D, the window runs from D-1 at 00:00 through the last millisecond of D+120.
    // The start of D+121 minus 1 ms keeps the end inclusive without overlapping the next day.
    val startMillis = atStartOfDayEpochMillis(anchor.plus(DatePeriod(days = -1)), zone)
    val endMillis =
      atStartOfDayEpochMillis(anchor.plus(DatePeriod(days = 121)), zone) - 1L
    return startMillis to endMillis
  }

  /**
   * Provider `startMillis` → calendar day. All-day rows use UTC midnight per
   * [android.provider.CalendarContract.Events.ALL_DAY]; timed rows anchor to [zone].
   */
  fun deviceCalendarLocalDate(startMillis: Long, allDay: Boolean, zone: TimeZone = systemTimeZone()): LocalDate =
    if (allDay) {
      // All-day rows are stored at UTC midnight. Reading them in a zone west of UTC would land on
      // the previous day.
      Instant.fromEpochMilliseconds(startMillis).toLocalDateTime(TimeZone.UTC).date
    } else {
      localDateFromEpochMillis(startMillis, zone)
    }

  /** ISO local date-time string for a stored appointment start; all-day starts at midnight in [zone]. */
  fun appointmentStartStorageString(
    startMillis: Long,
    allDay: Boolean,
    zone: TimeZone = systemTimeZone()
  ): String =
    if (allDay) {
      // The date comes from the UTC reading, then is rendered as the start of that day in zone.
      val d = deviceCalendarLocalDate(startMillis, true, zone)
      // atStartOfDayIn gives the earliest instant of the date. On a day whose midnight falls in a
      // DST gap, the string can show a time after 00:00.
      d.atStartOfDayIn(zone).toLocalDateTime(zone).toString()
    } else {
      Instant.fromEpochMilliseconds(startMillis).toLocalDateTime(zone).toString()
    }

  /** Inclusive comparison helper for [LocalDate] ranges. */
  fun isBeforeOrEqual(date: LocalDate, other: LocalDate): Boolean = date <= other

  /** Inclusive comparison helper for [LocalDate] ranges. */
  fun isAfterOrEqual(date: LocalDate, other: LocalDate): Boolean = date >= other

  /** Leading empty cells before day 1 on the month grid. */
  fun leadingBlankDaysForMonthGrid(firstOfMonth: LocalDate, weekStartsOnMonday: Boolean): Int =
    if (weekStartsOnMonday) {
      (firstOfMonth.dayOfWeek.isoDayNumber - 1) % 7
    } else {
      // isoDayNumber runs Monday=1 to Sunday=7, so Sunday gives 0 blanks and Saturday gives 6.
      firstOfMonth.dayOfWeek.isoDayNumber % 7
    }

  fun weekdayLetterLabels(weekStartsOnMonday: Boolean): List<String> =
    if (weekStartsOnMonday) {
      listOf("M", "T", "W", "T", "F", "S", "S")
    } else {
      listOf("S", "M", "T", "W", "T", "F", "S")
    }

  fun monthYearTitle(date: LocalDate): String {
    // Month enum names are English upper case, e.g. "MAY" becomes "May". Locale.ROOT avoids
    // locale-specific case mapping.
    val raw = date.month.name.lowercase(Locale.ROOT)
    val monthName = raw.replaceFirstChar { it.uppercaseChar() }
    return "$monthName ${date.year}"
  }

  /** Long weekday date title formatted by the platform (e.g. "Tuesday, May 13, 2026"). */
  fun longWeekdayDateTitle(date: LocalDate): String =
    PlatformDateTimeFormat.formatLongWeekdayDate(date)

  fun daysInMonth(date: LocalDate): Int {
    val first = LocalDate(date.year, date.month, 1)
    // Stepping to the next month's first day and back one day handles leap years, e.g. February
    // gives 29 in a leap year.
    val nextFirst = first.plus(1, DateTimeUnit.MONTH)
    val last = nextFirst.minus(1, DateTimeUnit.DAY)
    return last.dayOfMonth
  }

  /**
   * Day detail query: items overlapping **calendar span** [day-1, day+1] in
   * [zone], again anchored to home-time midnights.
   */
  fun deviceDayDetailQueryRangeMillis(date: LocalDate, zone: TimeZone = systemTimeZone()): Pair<Long, Long> {
    // This covers three calendar days, D-1 00:00 through the last millisecond of D+1. Items
    // overlapping adjacent days are still caught.
    val qStart = atStartOfDayEpochMillis(date.minus(DatePeriod(days = 1)), zone)
    val qEnd = atStartOfDayEpochMillis(date.plus(DatePeriod(days = 2)), zone) - 1L
    return qStart to qEnd
  }

  /** Material date picker selection → calendar date in [zone]. */
  fun localDateFromMaterialPickerSelection(selectionMillis: Long, zone: TimeZone = systemTimeZone()): LocalDate =
    localDateFromEpochMillis(selectionMillis, zone)

  /** Material date picker initial selection at midnight in [zone]. */
  fun materialPickerInitialMillis(date: LocalDate, zone: TimeZone = systemTimeZone()): Long =
    atStartOfDayEpochMillis(date, zone)

  /** Material picker millis interpreted as a UTC calendar date. */
  fun localDateFromMaterialPickerUtcMillis(utcMillis: Long): LocalDate =
    Instant.fromEpochMilliseconds(utcMillis).toLocalDateTime(TimeZone.UTC).date
}
