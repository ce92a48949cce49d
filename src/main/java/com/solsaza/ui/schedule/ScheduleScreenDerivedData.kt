package com.solsaza.ui.schedule

import com.solsaza.logic.calendar.IndAppointment

data class ScheduleScreenDerivedData(
    val indScheduledDates: Set<String>,
    val registryPersistSeq: Int,
    val selectedDayHasIndSchedule: Boolean,
    val profileSnapshot: ScheduleProfileSnapshot,
) {
    /**
     * Because this is a data class, a change to any of these profile fields makes an unequal
     * snapshot.
     */
    data class ScheduleProfileSnapshot(
        val deviceCalendarBusyForScheduling: List<IndAppointment>,
        val hiddenDeviceCalendarEventIds: Set<String>,
        val schedulingUnavailableDates: Set<String>,
        val schedulingWorkDays: Set<Int>,
        val calendarWeekStartsOnMonday: Boolean,
    )
}
