package com.solsaza.logic.calendar

import com.solsaza.core.OpsDates

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * Thin façade over [com.solsaza.core.OpsDates.deviceCalendarLocalDate] for call sites that
 * bind to [IndAppointment] in the calendar package.
 */
object DeviceCalendarLocalDate {

    fun localCalendarDate(
        startMillis: Long,
        allDay: Boolean,
        systemZone: TimeZone,
    ): LocalDate = OpsDates.deviceCalendarLocalDate(startMillis, allDay, systemZone)

    /**
     * Passes startTime and allDay through unchanged; the date rules live in
     * OpsDates.deviceCalendarLocalDate.
     */
    fun forAppointment(event: IndAppointment, systemZone: TimeZone): LocalDate =
        localCalendarDate(event.startTime, event.allDay, systemZone)
}
