/*
 * Moves a picked schedule item onto a day chosen in the calendar and lets the user cycle that
 * day's open slots. A day tap either toggles a day off, only selects the date, or, when a pick
 * exists, checks the work-day set and open slots and applies the first slot through
 * applyScheduleMoveSlot. A successful tap stores a ScheduleMoveSession holding the pick, day and
 * slots, which the slot-advance function later reuses. All shared state lives in the passed
 * MutableState holders.
 */
package com.welbelix.solsaza

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.ui.showSolsaZaSnackbar
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toKotlinLocalDate

/**
 * Applies the next slot of the current move session, wrapping at the end. For example, with 3
 * slots and index 2, the next index is (2 + 1) % 3 = 0.
 */
private fun advanceMoveSessionSlot(
    scheduleMoveSession: MutableState<ScheduleMoveSession?>,
    scheduleMoveSlotIndex: MutableIntState,
    today: LocalDate,
    onQuoteScheduleClearedOnDay: (LocalDate, String?) -> Unit,
    snackbarScope: CoroutineScope,
    onLeadVisitArtifactsOnlyClearedOnDay: (LocalDate, String?) -> Unit,
    onScheduled: () -> Unit,
    pendingPastScheduleCommit: MutableState<PendingPastScheduleCommit?>,
    schedulingWorkDays: Set<Int>,
    snackbarHostState: SnackbarHostState,
    pendingCalendarHandoff: MutableState<PendingCalendarHandoff?>,
    scheduleMonthGridFocusDate: MutableState<LocalDate?>,
    selectedDate: MutableState<LocalDate>,
) {
    val sess = getScheduleMoveSession(scheduleMoveSession)
        ?: return
    // Zero or one slot leaves nothing to cycle to, so nothing changes.
    if (sess.slots.size <= 1) return
    val next = (getScheduleMoveSlotIndex(scheduleMoveSlotIndex) + 1) % sess.slots.size
    // The index and selection change only when applyScheduleMoveSlot returns true. On false the
    // stored index stays put, so the next call tries the same slot again.
    if (!applyScheduleMoveSlot(
            pick = sess.pick,
            targetDay = sess.targetDay,
            slotIdx = next,
            slots = sess.slots,
            today = today,
            onQuoteScheduleClearedOnDay = onQuoteScheduleClearedOnDay,
            snackbarScope = snackbarScope,
            onLeadVisitArtifactsOnlyClearedOnDay = onLeadVisitArtifactsOnlyClearedOnDay,
            onScheduled = onScheduled,
            pendingPastScheduleCommit = pendingPastScheduleCommit,
            schedulingWorkDays = schedulingWorkDays,
            snackbarHostState = snackbarHostState,
            pendingCalendarHandoff = pendingCalendarHandoff,
        )
    ) {
        return
    }
    setScheduleMoveSlotIndex(scheduleMoveSlotIndex, next)
    // Focus is cleared before the selection is set, so the selected target day is what the screen
    // follows.
    setScheduleMonthGridFocusDate(scheduleMonthGridFocusDate, null)
    setSelectedDate(selectedDate, sess.targetDay)
}

/**
 * Dispatches a calendar day tap. Day-off mode wins, then plain selection when nothing is picked,
 * then an attempt to move the pick onto day d.
 */
private fun handleScheduleCalendarDayTap(
    d: LocalDate,
    markDaysOffMode: MutableState<Boolean>,
    unavailableDatesRevision: MutableIntState,
    scheduleMonthGridFocusDate: MutableState<LocalDate?>,
    selectedDate: MutableState<LocalDate>,
    scheduleMovePick: MutableState<ScheduleMovePick?>,
    scheduleMoveSession: MutableState<ScheduleMoveSession?>,
    schedulingWorkDays: Set<Int>,
    snackbarScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    schedulingUnavailableDates: Set<String>,
    calendarRegistry: CalendarRegistry,
    deviceCalendarBusyForScheduling: List<IndAppointment>,
    today: LocalDate,
    onQuoteScheduleClearedOnDay: (LocalDate, String?) -> Unit,
    onLeadVisitArtifactsOnlyClearedOnDay: (LocalDate, String?) -> Unit,
    onScheduled: () -> Unit,
    pendingPastScheduleCommit: MutableState<PendingPastScheduleCommit?>,
    pendingCalendarHandoff: MutableState<PendingCalendarHandoff?>,
    scheduleMoveSlotIndex: MutableIntState,
    viewDate: MutableState<LocalDate>,
) {
        if (isMarkDaysOffMode(markDaysOffMode)) {
            toggleScheduleDayOff(unavailableDatesRevision, d)
            setScheduleMonthGridFocusDate(scheduleMonthGridFocusDate, null)
            setSelectedDate(selectedDate, d)
            return
        }
        // A pending pick is used first. Otherwise the pick of an active session is used, so
        // tapping another day during a session moves the same item again.
        val pick = getScheduleMovePick(scheduleMovePick)
            ?: getScheduleMoveSession(scheduleMoveSession)?.pick
        if (pick == null) {
            setScheduleMonthGridFocusDate(scheduleMonthGridFocusDate, null)
            setSelectedDate(selectedDate, d)
            return
        }
        // isoDayNumber runs from 1 for Monday to 7 for Sunday. If schedulingWorkDays were {1, 2,
        // 3, 4, 5}, a Saturday (6) would be refused with a snackbar.
        if (!schedulingWorkDays.contains(d.toKotlinLocalDate().dayOfWeek.isoDayNumber)) {
            snackbarScope.launch {
                snackbarHostState.showSolsaZaSnackbar(
                    "Scheduling isn’t available on non-work days.",
                )
            }
            return
        }
        // Slots come from work days, stored unavailable dates, the registry's calendar and device
        // calendar busy times. An empty result ends the tap below.
        val slots = slotsForScheduleDay(
            day = d,
            schedulingWorkDays = schedulingWorkDays,
            unavailableDatesStorage = schedulingUnavailableDates,
            calendarRegistry = calendarRegistry,
            deviceCalendarBusy = deviceCalendarBusyForScheduling,
        )
        if (slots.isEmpty()) {
            snackbarScope.launch {
                snackbarHostState.showSolsaZaSnackbar(
                    "No open slot on that day. Try another day or adjust scheduling settings.",
                )
            }
            return
        }
        // A new day always starts at its first slot. The slot-advance function steps on from this
        // index.
        val slotIdx = 0
        if (!applyScheduleMoveSlot(
                pick = pick,
                targetDay = d,
                slotIdx = slotIdx,
                slots = slots,
                today = today,
                onQuoteScheduleClearedOnDay = onQuoteScheduleClearedOnDay,
                snackbarScope = snackbarScope,
                onLeadVisitArtifactsOnlyClearedOnDay = onLeadVisitArtifactsOnlyClearedOnDay,
                onScheduled = onScheduled,
                pendingPastScheduleCommit = pendingPastScheduleCommit,
                schedulingWorkDays = schedulingWorkDays,
                snackbarHostState = snackbarHostState,
                pendingCalendarHandoff = pendingCalendarHandoff,
            )
        ) {
            return
        }
        // The session keeps the slots so that cycling reuses this list without recomputing it. The
        // pending pick is then cleared, leaving the session as the pick's holder.
        setScheduleMoveSession(
            scheduleMoveSession,
            ScheduleMoveSession(
                pick = pick,
                targetDay = d,
                slots = slots,
            ),
        )
        setScheduleMovePick(scheduleMovePick, null)
        setScheduleMoveSlotIndex(scheduleMoveSlotIndex, slotIdx)
        setScheduleMonthGridFocusDate(scheduleMonthGridFocusDate, null)
        setSelectedDate(selectedDate, d)
        // Year is compared too, since the same month in another year still needs a view change.
        // The view moves to the first day of d's month.
        if (d.month != getViewDate(viewDate).month || d.year != getViewDate(viewDate).year) {
            setViewDate(viewDate, d.withDayOfMonth(1))
        }
}

/**
 * Returns the session's pick when a session holds one, otherwise the pending pick, or null when
 * neither is set. This order is the reverse of the day-tap lookup.
 */
private fun scheduleMoveActivePick(
    scheduleMoveSession: MutableState<ScheduleMoveSession?>,
    scheduleMovePick: MutableState<ScheduleMovePick?>,
): ScheduleMovePick? = getScheduleMoveSession(scheduleMoveSession)?.pick
    ?: getScheduleMovePick(scheduleMovePick)
