/*
 * Clears one quote's or one lead visit's schedule entries for a single day from two places: rows
 * in the CalendarRegistry are removed, and matching device calendar events are hidden through
 * DeviceCalendarHiddenEventsPersistence in the overlay registry rather than deleted. Device events
 * are matched only when their local date in the given zone equals the day. persistRegistryRemoval
 * removes a single registry row and records that removal in the overlay.
 */
package com.solsaza.logic.schedule

import com.solsaza.core.OpsDates
import com.solsaza.logic.Appointment
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.ClientManager
import com.solsaza.logic.DeviceCalendarHiddenEventsPersistence
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.ScheduleOverlayPersistence
import com.solsaza.logic.calendar.DeviceCalendarLocalDate
import com.solsaza.logic.calendar.IndAppointment
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * Registry + device-overlay sync for quote/lead schedule artifacts.
 */
object ScheduleScreenArtifactSync {

    /**
     * Clears a quote's registry rows for the day, then hides device events on that day whose title
     * either contains the quote token or parses back to the same quote id.
     */
    fun clearQuoteArtifactsOnDay(
        calendarRegistry: CalendarRegistry,
        overlayRegistry: RegistryManager,
        deviceAppointments: List<IndAppointment>,
        day: LocalDate,
        quoteId: String,
        zone: TimeZone = OpsDates.systemTimeZone()
    ) {
        // Registry removal uses the untrimmed quoteId and runs before the blank check, so it
        // happens even when the id is blank.
        calendarRegistry.removeAppointmentsForQuoteId(day.toString(), quoteId)
        val q = quoteId.trim()
        if (q.isEmpty()) return
        // Example: a quoteId of " Q12 " trims to "Q12", which gives the token "(#Q12)" and matches
        // a device title such as "Smith job (#Q12)".
        val token = "(#$q)"
        for (ev in deviceAppointments) {
            if (DeviceCalendarLocalDate.forAppointment(ev, zone) != day) continue
            if (ev.title.contains(token) ||
                JobScheduleRules.parseQuoteIdFromJobTitle(ev.title) == q
            ) {
                // The event id is trimmed before it is stored as hidden.
                DeviceCalendarHiddenEventsPersistence.hideDeviceEventId(overlayRegistry, ev.systemId.trim())
            }
        }
    }

    fun clearLeadVisitOnDay(
        calendarRegistry: CalendarRegistry,
        overlayRegistry: RegistryManager,
        deviceAppointments: List<IndAppointment>,
        day: LocalDate,
        clientId: String,
        clearClientManagerRow: Boolean,
        zone: TimeZone = OpsDates.systemTimeZone()
    ) {
        // If no client has this id, the method returns before anything is cleared, including
        // registry rows and device events.
        val clientRow = ClientManager.getAllClients().find { it.id == clientId } ?: return
        val visitTitle = JobScheduleRules.formatLeadVisitTitle(clientRow.displayName)
        // When the flag is false, the client's stored lead visit schedule is kept and only the
        // calendar entries are cleared.
        if (clearClientManagerRow) {
            ClientManager.clearLeadVisitSchedule(clientId)
        }
        // Registry and device matching both use exact equality with the title built from the
        // client's current display name.
        calendarRegistry.removeAppointmentsForExactTitle(day.toString(), visitTitle)
        for (ev in deviceAppointments) {
            if (DeviceCalendarLocalDate.forAppointment(ev, zone) != day) continue
            if (ev.title == visitTitle) {
                DeviceCalendarHiddenEventsPersistence.hideDeviceEventId(overlayRegistry, ev.systemId.trim())
            }
        }
    }

    /** Removes one registry appointment row and persists the removal to the overlay. Returns true if a row was removed. */
    fun persistRegistryRemoval(
        calendarRegistry: CalendarRegistry,
        overlayRegistry: RegistryManager,
        day: LocalDate,
        appointment: Appointment
    ): Boolean {
        val dateKey = day.toString()
        // A row is matched by date key, start time and title; the overlay is written only after a
        // successful registry removal, so a miss returns false and leaves the overlay unchanged.
        if (!calendarRegistry.removeAppointment(dateKey, appointment.startTime, appointment.title)) {
            return false
        }
        ScheduleOverlayPersistence.persistRemoval(
            overlayRegistry,
            dateKey,
            appointment.startTime,
            appointment.title
        )
        return true
    }
}
