/*
 * Reloads appointments from the device calendar and merges them into the calendar registry. reload
 * fetches events over the OpsDates range only when read permission is granted, drops
 * personal-exclusion titles and hidden ids, then hands the survivors to mergeIntoRegistry.
 * mergeIntoRegistry parses the default schedule seed for the current year, adds each appointment
 * under its local date key, and applies the overlay removals last.
 */
package com.solsaza.logic.schedule

import com.solsaza.core.OpsDates
import com.solsaza.logic.Appointment
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.ScheduleOverlayPersistence
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.logic.calendar.indDefaultScheduleSeed
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * Recarga agenda del SO (filtrando exclusiones personales por título) y vuelca en [CalendarRegistry].
 */
object ScheduleDeviceCalendarSynchronizer {

    data class ReloadResult(
        val visibleAppointments: List<IndAppointment>,
    )

    suspend fun reload(
        hasReadPermission: Boolean,
        fetchDeviceAppointments: suspend (startMillis: Long, endMillis: Long) -> List<IndAppointment>,
        hiddenDeviceEventIds: Set<String>,
        calendarRegistry: CalendarRegistry,
        overlayRegistry: RegistryManager,
        zone: TimeZone = OpsDates.systemTimeZone(),
    ): ReloadResult {
        /**
         * Without read permission nothing is fetched, so the merge still runs but receives no
         * device appointments.
         */
        val deviceAppts = if (!hasReadPermission) {
            emptyList()
        } else {
            val (start, end) = OpsDates.deviceCalendarFetchRangeMillis(zone)
            // Only fetched events go through the title filter. Hidden ids are compared against the
            // trimmed systemId, so an id with surrounding spaces still matches.
            fetchDeviceAppointments(start, end)
                .filter { ev -> !ScheduleCalendarTitleFilter.isPersonalExclusion(ev.title) }
        }.filter { ev -> ev.systemId.trim() !in hiddenDeviceEventIds }

        mergeIntoRegistry(calendarRegistry, overlayRegistry, deviceAppts, zone)
        /**
         * The returned list is the filtered list passed to the merge, before any overlay removals
         * are applied.
         */
        return ReloadResult(deviceAppts)
    }

    fun mergeIntoRegistry(
        calendarRegistry: CalendarRegistry,
        overlayRegistry: RegistryManager,
        deviceAppointments: List<IndAppointment>,
        zone: TimeZone = OpsDates.systemTimeZone(),
    ) {
        // The seed year comes from today's date in the given zone.
        calendarRegistry.parseEvents(indDefaultScheduleSeed(OpsDates.today(zone).year))
        deviceAppointments.forEach { appt ->
            val slotDate: LocalDate = OpsDates.deviceCalendarLocalDate(appt.startTime, appt.allDay, zone)
            // The key is the ISO string of the local date, which is derived using the allDay flag.
            val key = OpsDates.toIsoString(slotDate)
            val st = OpsDates.appointmentStartStorageString(appt.startTime, appt.allDay, zone)
            calendarRegistry.addAppointment(
                key,
                Appointment(
                    id = appt.systemId,
                    title = appt.title,
                    startTime = st,
                    isFromApp = appt.isInternal,
                ),
            )
        }
        // This runs after all additions so that overlay removals also cover the device
        // appointments just added.
        ScheduleOverlayPersistence.applyRemovedToRegistry(calendarRegistry, overlayRegistry)
    }
}
