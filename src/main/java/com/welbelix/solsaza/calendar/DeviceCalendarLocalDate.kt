package com.welbelix.solsaza.calendar

import com.solsaza.logic.calendar.IndAppointment
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Maps Android Calendar Provider instants to a single local calendar date for business rules.
 * Timed events use the device [systemZone] day; all-day events use UTC start-of-day per provider
 * convention.
 */
object DeviceCalendarLocalDate {

    fun localCalendarDate(
        startMillis: Long,
        allDay: Boolean,
        systemZone: ZoneId,
    ): LocalDate {
        return if (allDay) {
            // All-day starts sit at UTC midnight. Reading them in a zone west of UTC would yield
            // the previous day.
            Instant.ofEpochMilli(startMillis).atZone(ZoneOffset.UTC).toLocalDate()
        } else {
            // Timed events use the given zone, so the same instant can map to different dates on
            // different devices.
            Instant.ofEpochMilli(startMillis).atZone(systemZone).toLocalDate()
        }
    }

    fun forAppointment(a: IndAppointment, systemZone: ZoneId): LocalDate =
        localCalendarDate(a.startTime, a.allDay, systemZone)
}
