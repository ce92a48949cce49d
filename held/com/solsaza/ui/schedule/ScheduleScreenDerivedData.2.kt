/*
 * Builds the schedule screen's derived data as one Compose-remembered value. It collects the
 * registry persist sequence from a flow, then computes three parts, each in its own remember: the
 * heatmap date keys, whether the selected day has a schedule, and a profile snapshot. Each
 * remember is keyed on the revision counters that part depends on. A final remember combines the
 * parts, so a new instance appears only when one of its four inputs changes.
 */
package com.solsaza.ui.schedule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.solsaza.logic.ClientManager
import com.solsaza.logic.calendar.IndAppointment

/**
 * Declares to Compose that the properties never change after construction, so an equal instance
 * can be treated as unchanged.
 */
@Immutable
internal data class ScheduleScreenDerivedData(
    val indScheduledDates: Set<String>,
    val registryPersistSeq: Int,
    val selectedDayHasIndSchedule: Boolean,
    val profileSnapshot: ScheduleProfileSnapshot,
) {
    internal data class ScheduleProfileSnapshot(
        val deviceCalendarBusyMaskedForSuggestions: List<IndAppointment>,
        val hiddenDeviceCalendarEventIds: Set<String>,
        val normalizedUnavailableDates: Set<String>,
        val normalizedWorkDays: Set<Int>,
        val calendarWeekStartsOnMonday: Boolean,
    )
}

/** Derived schedule data, recomputed only when the revisions it depends on change. */
@Composable
internal fun ScheduleScreenState.rememberDerivedScheduleData(): ScheduleScreenDerivedData {
    // Collecting as state means a new sequence value recomposes this function and invalidates
    // every remember keyed on it.
    val registryPersistSeq by ClientManager.registryPersistSeqFlow.collectAsState()

    val indScheduledDates =
        remember(dataRevision, registryPersistSeq, scheduleRegistryRevision) {
            // Recomputed whenever any of the three keys changes; otherwise the previous key set is
            // reused.
            scheduledHeatmapDateKeysFromClients()
        }

    val selectedDayHasIndSchedule =
        remember(selectedDate, indScheduledDates, dataRevision, registryPersistSeq) {
            // A null selectedDate gives false without a lookup, and the date is passed in its
            // string form.
            selectedDate?.let { dayHasSolsaZaScheduleForDetail(it.toString(), indScheduledDates) } ?: false
        }

    val profileSnapshot =
        remember(
            dataRevision,
            unavailableDatesRevision,
            hiddenDeviceCalendarEventRevision,
            deviceCalendarBusy,
        ) {
            // Hidden event IDs are loaded inside the builder, so the hidden-event revision must be
            // a key for those IDs to refresh.
            buildScheduleProfileSnapshot(this)
        }

    // The keys are compared by equality, so unchanged parts return the same instance across
    // recompositions.
    return remember(registryPersistSeq, indScheduledDates, selectedDayHasIndSchedule, profileSnapshot) {
        ScheduleScreenDerivedData(
            indScheduledDates = indScheduledDates,
            registryPersistSeq = registryPersistSeq,
            selectedDayHasIndSchedule = selectedDayHasIndSchedule,
            profileSnapshot = profileSnapshot,
        )
    }
}
