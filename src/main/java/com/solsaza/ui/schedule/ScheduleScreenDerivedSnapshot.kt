/*
 * Gathers profile-dependent scheduling inputs into one snapshot. It loads the hidden
 * device-calendar event IDs from the overlay registry and drops busy device events whose trimmed
 * system ID is in that set. It also normalizes the profile's unavailable dates and work days.
 */
package com.solsaza.ui.schedule

import com.solsaza.logic.DeviceCalendarHiddenEventsPersistence
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ScheduleSuggestionEngine

internal fun buildScheduleProfileSnapshot(state: ScheduleScreenState): ScheduleScreenDerivedData.ScheduleProfileSnapshot {
    // This one loaded set both filters the busy events and is kept in the snapshot.
    val hiddenIds = DeviceCalendarHiddenEventsPersistence.loadHiddenEventIds(state.scheduleOverlayRegistry)
    val profile = ProfileManager.profile
    return ScheduleScreenDerivedData.ScheduleProfileSnapshot(
        deviceCalendarBusyForScheduling =
            state.deviceCalendarBusy.filter { it.systemId.trim() !in hiddenIds },
        hiddenDeviceCalendarEventIds = hiddenIds,
        schedulingUnavailableDates = JobScheduleRules.normalizedUnavailableDates(profile.scheduleUnavailableIsoDates),
        schedulingWorkDays = ScheduleSuggestionEngine.normalizeWorkDays(profile.workDays),
        calendarWeekStartsOnMonday = profile.calendarWeekStartsOnMonday,
    )
}
