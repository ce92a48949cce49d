/*
 * Forwards time formatting to the platform formatter, with the device time zone as the default
 * zone.
 */
package com.solsaza.ui

import com.solsaza.core.OpsDates
import com.solsaza.core.PlatformDateTimeFormat
import kotlinx.datetime.TimeZone

object AppTimeFormat {
    /**
     * When zone is omitted, use24HourClock must be passed by name, because it has no default.
     */
    fun formatInstantTime(instantMillis: Long, zone: TimeZone = OpsDates.systemTimeZone(), use24HourClock: Boolean): String =
        PlatformDateTimeFormat.formatInstantTime(instantMillis, zone, use24HourClock)

    fun formatAppointmentIsoStart(iso: String, use24HourClock: Boolean): String =
        PlatformDateTimeFormat.formatAppointmentIsoStart(iso, use24HourClock)
}
