/*
 * Converts kotlinx LocalDate values, stored ISO date strings and epoch milliseconds into display
 * or storage text through java.time and java.text types. Display methods turn a DateDisplayStyle
 * into a formatter through two private lookups that cover the same four styles. Parse failures are
 * absorbed: a bad stored date is returned unchanged and a bad appointment start becomes an em
 * dash. Storage methods emit ISO dates for the given zone.
 */
package com.solsaza.core

import com.solsaza.logic.DateDisplayStyle
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toJavaZoneId

/**
 * JVM-backed formatting for [LocalDate] and epoch millis, built on `java.time` and `java.text`.
 *
 * Locale-dependent patterns use [Locale.getDefault].
 */
object PlatformDateTimeFormat {
    fun formatLocalDate(date: LocalDate, style: DateDisplayStyle): String =
        date.toJavaLocalDate().format(dateTimeFormatter(style))

    fun formatStoredIsoDateForDisplay(stored: String, style: DateDisplayStyle): String =
        runCatching {
            // Trimming lets padded values parse, and any parse failure falls through to getOrElse,
            // so the raw string is shown as it was.
            LocalDate.parse(stored.trim()).toJavaLocalDate().format(dateTimeFormatter(style))
        }.getOrElse { stored }

    fun formatEpochMillisForDisplay(
        millis: Long,
        style: DateDisplayStyle,
        zone: TimeZone,
    ): String =
        javaDateFormat(style).apply {
            // A new DateFormat is built on each call, so setting its zone here does not affect
            // other calls; the zone decides which calendar day the instant falls on.
            timeZone = java.util.TimeZone.getTimeZone(zone.toJavaZoneId())
        }.format(Date(millis))

    fun formatInstantTime(millis: Long, zone: TimeZone, use24HourClock: Boolean): String {
        val pattern = if (use24HourClock) "HH:mm" else "h:mm a"
        val fmt = DateTimeFormatter.ofPattern(pattern, Locale.getDefault())
        return Instant.ofEpochMilli(millis).atZone(zone.toJavaZoneId()).format(fmt)
    }

    /**
     * Formats the first 19 characters of an ISO date-time (`T` or space separated) as a short
     * clock time; returns an em dash when the input is too short or unparseable.
     */
    fun formatAppointmentIsoStart(iso: String, use24HourClock: Boolean): String =
        runCatching {
            val trimmed = iso.trim()
            if (trimmed.length < 19) return@runCatching "—"
            // Cutting to 19 characters drops any fraction or offset, so the wall-clock time is
            // read as written rather than shifted. A space separator becomes T so that
            // LocalDateTime.parse accepts it.
            val normalized = trimmed.take(19).replace(" ", "T")
            val pattern = if (use24HourClock) "HH:mm" else "h:mm a"
            val fmt = DateTimeFormatter.ofPattern(pattern, Locale.getDefault())
            LocalDateTime.parse(normalized).toLocalTime().format(fmt)
        }.getOrDefault("—")

    fun todayIsoForStorage(zone: TimeZone): String =
        OpsDates.today(zone).toString()

    fun formatEpochMillisForStorage(millis: Long, zone: TimeZone): String =
        Instant.ofEpochMilli(millis).atZone(zone.toJavaZoneId()).toLocalDate().toString()

    fun formatLongWeekdayDate(date: LocalDate): String =
        date.toJavaLocalDate().format(
            DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.getDefault()),
        )

    /**
     * FOLLOW_SYSTEM uses the default locale's short style. The fixed patterns pin their own
     * locale, so their output does not change with the device locale.
     */
    private fun dateTimeFormatter(style: DateDisplayStyle): DateTimeFormatter =
        when (style) {
            DateDisplayStyle.FOLLOW_SYSTEM ->
                DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(Locale.getDefault())
            DateDisplayStyle.US_MM_DD_YYYY ->
                DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US)
            DateDisplayStyle.ISO_YYYY_MM_DD ->
                DateTimeFormatter.ISO_LOCAL_DATE
            DateDisplayStyle.EU_DD_MM_YYYY ->
                DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.UK)
        }

    private fun javaDateFormat(style: DateDisplayStyle): DateFormat =
        when (style) {
            DateDisplayStyle.FOLLOW_SYSTEM ->
                DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
            DateDisplayStyle.US_MM_DD_YYYY ->
                SimpleDateFormat("MM/dd/yyyy", Locale.US)
            DateDisplayStyle.ISO_YYYY_MM_DD ->
                SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
            DateDisplayStyle.EU_DD_MM_YYYY ->
                SimpleDateFormat("dd/MM/yyyy", Locale.UK)
        }
}
