package com.welbelix.solsaza.ui

import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object AppTimeFormat {

    /**
     * The 12-hour pattern gives e.g. 9:05 PM, with the AM/PM text taken from the default locale.
     */
    fun timeFormatter(use24HourClock: Boolean): DateTimeFormatter =
        DateTimeFormatter.ofPattern(
            if (use24HourClock) "HH:mm" else "h:mm a",
            Locale.getDefault(),
        )

    fun formatLocalTime(time: LocalTime, use24HourClock: Boolean): String =
        time.format(timeFormatter(use24HourClock))

    fun formatInstantTime(instantMillis: Long, zone: ZoneId, use24HourClock: Boolean): String =
        Instant.ofEpochMilli(instantMillis).atZone(zone).format(timeFormatter(use24HourClock))

    /**
     * Parses the first 19 characters of stored appointment text (`yyyy-MM-dd HH:mm:ss`, space or `T`
     * separator) and formats only the time for display; returns an em dash when that fails.
     */
    fun formatAppointmentIsoStart(iso: String, use24HourClock: Boolean): String =
        runCatching {
            val t = iso.trim()
            // A value without seconds (16 characters) cannot fill the 19-character slice and
            // yields the dash.
            if (t.length < 19) return@runCatching "—"
            // Trailing text such as fractions or an offset is dropped, and a space separator
            // becomes T so ISO parsing accepts it.
            val slice = t.take(19).replace(" ", "T")
            val ldt = LocalDateTime.parse(slice)
            ldt.toLocalTime().format(timeFormatter(use24HourClock))
        }.getOrDefault("—")
}
