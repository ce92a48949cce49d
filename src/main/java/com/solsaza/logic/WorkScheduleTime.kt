/*
 * Converts clock-time text to minutes from midnight and back. Parsing tries a 12-hour form with an
 * AM/PM suffix first, then falls back to a 24-hour "H" or "H:MM" form, and returns null when
 * neither fits. Formatting clamps the value and renders it in either a 24-hour or a 12-hour style.
 */
package com.solsaza.logic

/** Shared helpers for [BusinessProfile.workDayStartMinutesFromMidnight] / end (minutes from midnight). */
object WorkScheduleTime {
    private val twelveHourRegex =
        Regex("^(\\d{1,2})(?::(\\d{2}))?\\s*(AM|PM)$", RegexOption.IGNORE_CASE)

    /** Parses "9:05", "09:05", "5 PM", "12:30PM", etc. null if unparseable. */
    fun parseMinutesFromMidnight(input: String): Int? {
        val t = input.trim()
        if (t.isEmpty()) return null

        twelveHourRegex.matchEntire(t)?.let { m ->
            val h = m.groupValues[1].toIntOrNull() ?: return null
            val min = (m.groupValues[2].ifEmpty { "0" }).toIntOrNull() ?: return null
            // The hour is checked against 1..12 before conversion, so inputs such as "0 PM" or "13
            // PM" are rejected rather than converted.
            if (min !in 0..59 || h !in 1..12) return null
            val ap = m.groupValues[3].uppercase()
            // An hour of 12 is special-cased in both halves: "12:30AM" gives 0*60+30 = 30, and
            // "12:30PM" gives 12*60+30 = 750.
            val hour24 = when (ap) {
                "AM" -> if (h == 12) 0 else h
                "PM" -> if (h == 12) 12 else h + 12
                else -> return null
            }
            return hour24 * 60 + min
        }

        val parts = t.split(":")
        return when (parts.size) {
            1 -> {
                val h = parts[0].toIntOrNull() ?: return null
                if (h !in 0..23) null else h * 60
            }
            2 -> {
                val h = parts[0].toIntOrNull() ?: return null
                // Only the digits of the minutes part are kept, and only the first two, so "9:05"
                // and "9:5" both give 545. "9:" leaves nothing, so it returns null.
                val min = parts[1].filter { it.isDigit() }.take(2).toIntOrNull() ?: return null
                if (h !in 0..23 || min !in 0..59) null else h * 60 + min
            }
            else -> null
        }
    }

    fun formatHm(minutesFromMidnight: Int, use24HourClock: Boolean): String {
        // The value is clamped to 0..1440. 1440 yields h24 = 24, which formats as "24:00" or as
        // "12:00 AM", because the suffix check treats 24 like the morning.
        val c = minutesFromMidnight.coerceIn(0, 24 * 60)
        val h24 = c / 60
        val m = c % 60
        return if (use24HourClock) {
            "${h24.toString().padStart(2, '0')}:${m.toString().padStart(2, '0')}"
        } else {
            val h12 = when {
                h24 == 0 -> 12
                h24 <= 12 -> h24
                else -> h24 - 12
            }
            val suffix = if (h24 < 12 || h24 == 24) "AM" else "PM"
            "$h12:${m.toString().padStart(2, '0')} $suffix"
        }
    }
}
