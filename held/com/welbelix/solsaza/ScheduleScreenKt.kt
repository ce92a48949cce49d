/*
 * Private helpers for the schedule screen. Most of them read or write one Compose state holder
 * that the caller passes in, so the screen's state stays owned by its caller. Two functions do
 * real work. toggleScheduleDayOff flips one date in the saved profile's unavailable dates, then
 * bumps a revision counter. removeScheduleAppointment deletes an entry from the calendar registry,
 * records that deletion in the overlay registry, bumps a revision counter and shows a snackbar.
 * The revision integers carry no data of their own; each one rises by one after a write, so code
 * watching that state can tell the stored data changed.
 */
package com.welbelix.solsaza

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solsaza.logic.Appointment
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.ScheduleOverlayPersistence
import com.solsaza.logic.calendar.IndAppointment
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The revision accessors wrap intValue directly. Callers raise a revision by reading it, adding
 * one and writing it back, as the two action functions below do.
 */
private fun getScheduleRegistryRevision(scheduleRegistryRevision: MutableIntState): Int {
    return scheduleRegistryRevision.intValue
}

private fun setScheduleRegistryRevision(scheduleRegistryRevision: MutableIntState, value: Int) {
    scheduleRegistryRevision.intValue = value
}

private fun getUnavailableDatesRevision(unavailableDatesRevision: MutableIntState): Int {
    return unavailableDatesRevision.intValue
}

private fun setUnavailableDatesRevision(unavailableDatesRevision: MutableIntState, value: Int) {
    unavailableDatesRevision.intValue = value
}

private fun getMarkDaysOffMode(markDaysOffMode: MutableState<Boolean>): Boolean {
    return markDaysOffMode.value
}

private fun setMarkDaysOffMode(markDaysOffMode: MutableState<Boolean>, value: Boolean) {
    markDaysOffMode.value = value
}

/** Persists one day off toggle. */
private fun toggleScheduleDayOff(unavailableDatesRevision: MutableIntState, day: LocalDate) {
    // The key comes from the schedule rules' normalizer. If that returns null, the raw ISO form
    // from LocalDate.toString (year-month-day) is used instead, so a key always exists.
    val key = JobScheduleRules.normalizeScheduleDateKey(day.toString()) ?: day.toString()
    val p = ProfileManager.getProfile()
    // The stored dates are normalized first so the new key is compared in the same form as
    // existing entries. The result is copied into a mutable set so the profile's own collection is
    // not edited in place.
    val next =
        JobScheduleRules.normalizedUnavailableDates(p.scheduleUnavailableIsoDates).toMutableSet()
    // The toggle is symmetric: a date already marked off is cleared, and any other date is added.
    // Calling this twice for the same day leaves the set as it was, apart from normalization of
    // the other entries.
    if (key in next) {
        next.remove(key)
    } else {
        next.add(key)
    }
    // Only scheduleUnavailableIsoDates changes in the copy. Every other profile field is saved
    // exactly as read above.
    ProfileManager.saveProfile(p.copy(scheduleUnavailableIsoDates = next))
    // The counter is raised only after saveProfile returns, so anything reacting to the new
    // revision reads the updated set.
    setUnavailableDatesRevision(unavailableDatesRevision, getUnavailableDatesRevision(unavailableDatesRevision) + 1)
}

/**
 * The filter and help flags are plain Boolean state. These accessors apply no rules of their own.
 */
private fun getFilterManagedOnly(filterManagedOnly: MutableState<Boolean>): Boolean {
    return filterManagedOnly.value
}

private fun setFilterManagedOnly(filterManagedOnly: MutableState<Boolean>, value: Boolean) {
    filterManagedOnly.value = value
}

private fun getShowFilterManagedHelp(showFilterManagedHelp: MutableState<Boolean>): Boolean {
    return showFilterManagedHelp.value
}

private fun setShowFilterManagedHelp(showFilterManagedHelp: MutableState<Boolean>, value: Boolean) {
    showFilterManagedHelp.value = value
}

private fun getSelectedDate(selectedDate: MutableState<LocalDate>): LocalDate {
    return selectedDate.value
}

private fun setSelectedDate(selectedDate: MutableState<LocalDate>, date: LocalDate) {
    selectedDate.value = date
}

private fun getScheduleMonthGridFocusDate(scheduleMonthGridFocusDate: MutableState<LocalDate>): LocalDate {
    return scheduleMonthGridFocusDate.value
}

private fun setScheduleMonthGridFocusDate(scheduleMonthGridFocusDate: MutableState<LocalDate>, date: LocalDate) {
    scheduleMonthGridFocusDate.value = date
}

/**
 * The move pick, move session and slot index each live in separate state holders. Code that
 * changes one of them has to keep the others consistent itself, because these accessors do not
 * link them.
 */
private fun getScheduleMovePick(scheduleMovePick: MutableState<ScheduleMovePick>): ScheduleMovePick {
    return scheduleMovePick.value
}

private fun setScheduleMovePick(scheduleMovePick: MutableState<ScheduleMovePick>, pick: ScheduleMovePick) {
    scheduleMovePick.value = pick
}

private fun getScheduleMoveSession(scheduleMoveSession: MutableState<ScheduleMoveSession>): ScheduleMoveSession {
    return scheduleMoveSession.value
}

private fun setScheduleMoveSession(scheduleMoveSession: MutableState<ScheduleMoveSession>, session: ScheduleMoveSession) {
    scheduleMoveSession.value = session
}

private fun getScheduleMoveSlotIndex(scheduleMoveSlotIndex: MutableIntState): Int {
    return scheduleMoveSlotIndex.intValue
}

private fun setScheduleMoveSlotIndex(scheduleMoveSlotIndex: MutableIntState, value: Int) {
    scheduleMoveSlotIndex.intValue = value
}

private fun getHiddenDeviceCalendarEventRevision(hiddenDeviceCalendarEventRevision: MutableIntState): Int {
    return hiddenDeviceCalendarEventRevision.intValue
}

private fun setHiddenDeviceCalendarEventRevision(hiddenDeviceCalendarEventRevision: MutableIntState, value: Int) {
    hiddenDeviceCalendarEventRevision.intValue = value
}

private fun getPendingPastScheduleCommit(pendingPastScheduleCommit: MutableState<PendingPastScheduleCommit>): PendingPastScheduleCommit {
    return pendingPastScheduleCommit.value
}

private fun setPendingPastScheduleCommit(pendingPastScheduleCommit: MutableState<PendingPastScheduleCommit>, commit: PendingPastScheduleCommit) {
    pendingPastScheduleCommit.value = commit
}

private fun getPendingUnscheduleFromMovePick(pendingUnscheduleFromMovePick: MutableState<ScheduleMovePick>): ScheduleMovePick {
    return pendingUnscheduleFromMovePick.value
}

private fun setPendingUnscheduleFromMovePick(pendingUnscheduleFromMovePick: MutableState<ScheduleMovePick>, pick: ScheduleMovePick) {
    pendingUnscheduleFromMovePick.value = pick
}

private fun getSelectedScheduleQuoteId(selectedScheduleQuoteId: MutableState<String>): String {
    return selectedScheduleQuoteId.value
}

private fun setSelectedScheduleQuoteId(selectedScheduleQuoteId: MutableState<String>, s: String) {
    selectedScheduleQuoteId.value = s
}

private fun getViewDate(viewDate: MutableState<LocalDate>): LocalDate {
    return viewDate.value
}

private fun setViewDate(viewDate: MutableState<LocalDate>, date: LocalDate) {
    viewDate.value = date
}

private fun getDeviceCalendarBusy(deviceCalendarBusy: MutableState<List<IndAppointment>>): List<IndAppointment> {
    return deviceCalendarBusy.value
}

private fun setDeviceCalendarBusy(deviceCalendarBusy: MutableState<List<IndAppointment>>, list: List<IndAppointment>) {
    deviceCalendarBusy.value = list
}

private fun getDeviceCalendarLoadDone(deviceCalendarLoadDone: MutableState<Boolean>): Boolean {
    return deviceCalendarLoadDone.value
}

private fun setDeviceCalendarLoadDone(deviceCalendarLoadDone: MutableState<Boolean>, value: Boolean) {
    deviceCalendarLoadDone.value = value
}

private fun getDidAutoOpenFromQuote(didAutoOpenFromQuote: MutableState<Boolean>): Boolean {
    return didAutoOpenFromQuote.value
}

private fun setDidAutoOpenFromQuote(didAutoOpenFromQuote: MutableState<Boolean>, value: Boolean) {
    didAutoOpenFromQuote.value = value
}

/**
 * Only a getter exists here, since registryPersistSeq arrives as read-only State.
 */
private fun getRegistryPersistSeq(registryPersistSeq: State<Int>): Int {
    return registryPersistSeq.value
}

private fun getPendingCalendarHandoff(pendingCalendarHandoff: MutableState<PendingCalendarHandoff>): PendingCalendarHandoff {
    return pendingCalendarHandoff.value
}

private fun setPendingCalendarHandoff(pendingCalendarHandoff: MutableState<PendingCalendarHandoff>, handoff: PendingCalendarHandoff) {
    pendingCalendarHandoff.value = handoff
}

/**
 * Removes one appointment row from [CalendarRegistry] for a **specific** calendar day.
 */
private fun removeScheduleAppointment(
    calendarRegistry: CalendarRegistry,
    scheduleOverlayRegistry: RegistryManager,
    snackbarScope: CoroutineScope,
    scheduleRegistryRevision: MutableIntState,
    snackbarHostState: SnackbarHostState,
    d: LocalDate,
    a: Appointment,
) {
    // An appointment is identified by the ISO date string, its start time and its title. The same
    // three values are used for both the registry removal and the overlay record.
    val dateKey = d.toString()
    // If the registry reports that nothing was removed, the function returns at once. The overlay,
    // the revision counter and the snackbar are then left untouched, so a missing entry produces
    // no side effects.
    if (!calendarRegistry.removeAppointment(dateKey, a.startTime, a.title)) return
    // The removal is written to the overlay registry only after the registry confirms it, so the
    // overlay never records a deletion that did not happen.
    ScheduleOverlayPersistence.persistRemoval(scheduleOverlayRegistry, dateKey, a.startTime, a.title)
    // The revision is raised once per successful removal. Removing two appointments moves it up by
    // two.
    setScheduleRegistryRevision(scheduleRegistryRevision, getScheduleRegistryRevision(scheduleRegistryRevision) + 1)
    // showSnackbar suspends, so it runs in a launched coroutine. This function returns without
    // waiting for the message to be dismissed.
    snackbarScope.launch { snackbarHostState.showSnackbar("Removed from schedule") }
}
