/*
 * Maps each DateDisplayStyle to a java.time formatter or a java.text format and uses it to render
 * dates for display. The storage methods ignore the style and always write yyyy-MM-dd in the
 * system default zone, which is the form formatStoredIsoDateForDisplay parses back.
 */
package com.welbelix.solsaza.ui

import com.solsaza.logic.DateDisplayStyle
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale

/** Formats ISO `LocalDate` and epoch millis using [DateDisplayStyle]. */
object AppDateFormat {

    fun dateTimeFormatter(style: DateDisplayStyle): DateTimeFormatter =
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

    /**
     * Uses the same patterns as dateTimeFormatter, built with java.text classes so that Date
     * values from epoch millis can be formatted; each call builds a new instance.
     */
    fun javaDateFormat(style: DateDisplayStyle): DateFormat =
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

    fun formatLocalDate(date: LocalDate, style: DateDisplayStyle): String =
        date.format(dateTimeFormatter(style))

    fun formatStoredIsoDateForDisplay(stored: String, style: DateDisplayStyle): String =
        try {
            LocalDate.parse(stored).format(dateTimeFormatter(style))
        } catch (_: Exception) {
            stored
        }

    /**
     * The Date is rendered in the format's default time zone.
     */
    fun formatMillis(millis: Long, style: DateDisplayStyle): String =
        javaDateFormat(style).format(Date(millis))

    fun todayIsoForStorage(): String =
        LocalDate.now(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_LOCAL_DATE)

    /**
     * The calendar day depends on the system default zone, so the same millis can give different
     * stored days on devices set to different zones.
     */
    fun formatEpochMillisForStorage(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
}
