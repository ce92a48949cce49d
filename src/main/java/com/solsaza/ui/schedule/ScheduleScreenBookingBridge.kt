/*
 * Connects the schedule screen's shared ScheduleScreenState to ScheduleBookingController for two
 * flows. The first books a new lead visit or approved quote at a suggested slot. The second moves
 * a job that is already scheduled. A move starts as a pick, becomes a ScheduleMoveSession holding
 * a horizon of slots plus a global index, is cycled by taps and advances, and is committed through
 * applyScheduleMoveSlot before move mode is cleared. Booking slot lists are recomputed from state
 * on every call, while a move session keeps its own list until refreshed. Successful bookings and
 * move commits may leave a pending device-calendar handoff, whose onDone callback
 * completeClientDayBookingAfterPersist later replaces.
 */
package com.solsaza.ui.schedule

import com.solsaza.core.OpsDates
import com.solsaza.logic.ClientManager
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.logic.schedule.ScheduleBookingController
import com.solsaza.logic.schedule.ScheduleCalendarHandoffLead
import com.solsaza.logic.schedule.ScheduleCalendarHandoffQuote
import com.solsaza.logic.schedule.ScheduleCalendarHandoffRequests
import com.solsaza.logic.schedule.ScheduleLeadBookingResult
import com.solsaza.logic.schedule.ScheduleMoveApplyResult
import com.solsaza.logic.schedule.ScheduleMovePick
import com.solsaza.logic.schedule.ScheduleMoveSession
import com.solsaza.logic.schedule.ScheduleQuoteBookingResult
import com.solsaza.logic.schedule.ScheduleUnscheduleMovePlan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

/**
 * Holds no data of its own. Every value it reads or writes lives on the shared state, and
 * snackbarScope is used only to launch snackbar messages.
 */
internal class ScheduleScreenBookingBridge(
    private val state: ScheduleScreenState,
    private val snackbarScope: CoroutineScope,
) {

    /**
     * A silent version of advancePickToNextSlotOnCurrentDay's checks, with no snackbars, so a
     * control can be enabled or disabled. It also rejects a day with exactly one slot, because
     * then there is no other slot to step to.
     */
    fun canAdvancePickToNextSlot(pick: ScheduleMovePick): Boolean {
        val day = ScheduleBookingController.scheduledDayForMovePick(pick) ?: return false
        if (!ScheduleBookingController.isWorkDay(day, state.schedulingWorkDays)) return false
        val slots = moveSlotsForDay(day)
        if (slots.size <= 1) return false
        val currentStart = ScheduleBookingController.currentStartEpochMillisForMovePick(pick, day)
        return ScheduleBookingController.nextSlotIndexAfterCurrent(slots, currentStart) != null
    }

    /**
     * Moves the job straight to the next later slot on its own day without opening a session. Each
     * rejected case shows its own snackbar. A false result from applyScheduleMoveSlot covers both
     * a stored past-date commit and a failure, and move mode stays active in either case.
     */
    fun advancePickToNextSlotOnCurrentDay(pick: ScheduleMovePick): Boolean {
        val day = ScheduleBookingController.scheduledDayForMovePick(pick)
            ?: run {
                showSnackbar("This job is not on the schedule.")
                return false
            }
        if (!ScheduleBookingController.isWorkDay(day, state.schedulingWorkDays)) {
            showSnackbar("Scheduling isn’t available on non-work days.")
            return false
        }
        val slots = moveSlotsForDay(day)
        if (slots.isEmpty()) {
            showSnackbar("No open slot on that day. Try another day or adjust scheduling settings.")
            return false
        }
        val currentStart = ScheduleBookingController.currentStartEpochMillisForMovePick(pick, day)
        val nextIdx = ScheduleBookingController.nextSlotIndexAfterCurrent(slots, currentStart)
        if (nextIdx == null) {
            showSnackbar("No later open slot today. Try Move to another day or adjust scheduling settings.")
            return false
        }
        if (!applyScheduleMoveSlot(
                pick,
                day,
                nextIdx,
                slots,
                jobDurationMinutes = state.scheduleMoveJobDurationMinutes,
            )
        ) {
            return false
        }
        exitToCalendarBrowseAfterMoveCommit()
        return true
    }

    /**
     * Same answer as canAdvanceMoveSuggestion.
     */
    fun canAdvanceMoveSessionSlot(): Boolean = canAdvanceMoveSuggestion()

    /**
     * Steps the session's global slot index forward with wraparound. For example, with 3 slots and
     * index 2 the next index is (2+1)%3 = 0. A bare pick exists when the horizon was empty at open
     * time, so a session is opened first on the selected date.
     */
    fun advanceMoveSessionSlot() {
        var sess = state.scheduleMoveSession
        if (sess == null && state.scheduleMovePick != null) {
            val day = state.selectedDate ?: return
            openMoveSessionForPick(state.scheduleMovePick!!, day, preferCurrentScheduledSlot = true)
            sess = state.scheduleMoveSession
        }
        // The open attempt can still leave no session when the horizon is empty, and then nothing
        // happens.
        sess ?: return
        val slots = sess.slots
        // A single slot cannot be advanced, because the modulo would return the same index.
        if (slots.size <= 1) return
        val next = (state.scheduleMoveSlotIndex + 1) % slots.size
        state.scheduleMoveSlotIndex = next
        syncUiToMoveSlot(slots[next])
    }

    /**
     * Without a session this recomputes the full move horizon around the selected date on each
     * call, just to count its slots.
     */
    fun canAdvanceMoveSuggestion(): Boolean {
        val sess = state.scheduleMoveSession
        if (sess != null) return sess.slots.size > 1
        if (state.scheduleMovePick == null) return false
        val anchor = state.selectedDate ?: return false
        return moveSlotsForHorizon(anchor).size > 1
    }

    /**
     * Booking uses the scheduleBooking* duration, trip and buffer settings. Moving uses a separate
     * scheduleMove* set, so changing one does not affect the other.
     */
    fun bookingSlotsForHorizon(anchorDay: LocalDate): List<ScheduleSuggestionEngine.ScheduleSuggestion> =
        ScheduleBookingController.slotsForScheduleMoveHorizon(
            anchorDate = anchorDay,
            workDays = state.schedulingWorkDays,
            unavailableIsoDates = state.schedulingUnavailableDates,
            calendarRegistry = state.calendarRegistry,
            deviceAppointments = state.deviceCalendarBusyForScheduling,
            jobDurationMinutes = state.scheduleBookingJobDurationMinutes,
            tripMinutesEachWay = state.scheduleBookingTripMinutes,
            bufferMinutes = state.scheduleBookingBufferMinutes,
        )

    fun canAdvanceBookingSuggestion(): Boolean {
        val anchor = state.selectedDate ?: return false
        return bookingSlotsForHorizon(anchor).size > 1
    }

    /**
     * The stored index is not clamped first, but the modulo keeps it in range even if the list
     * shrank. For example, index 7 with 3 slots gives 8%3 = 2.
     */
    fun advanceBookingSuggestion() {
        val anchor = state.selectedDate ?: return
        val slots = bookingSlotsForHorizon(anchor)
        if (slots.isEmpty()) return
        val next = (state.scheduleBookingSlotIndex + 1) % slots.size
        state.scheduleBookingSlotIndex = next
        syncUiToBookingSlot(slots[next])
    }

    /**
     * The horizon is recomputed here, so the stored index is clamped in case the list is now
     * shorter. Duration is clamped to 1..1440 minutes, which is at most one day.
     */
    fun confirmBookingAtDisplayedSlot(): Boolean {
        val c = state.client ?: return false
        val anchor = state.selectedDate ?: return false
        val slots = bookingSlotsForHorizon(anchor)
        if (slots.isEmpty()) return false
        val idx = state.scheduleBookingSlotIndex.coerceIn(0, slots.lastIndex)
        val sug = slots[idx]
        val day = OpsDates.parseIsoOrNull(sug.dayDateString) ?: return false
        val duration = state.scheduleBookingJobDurationMinutes.coerceIn(1, 1_440)
        val rrule = state.scheduleBookingRecurrenceRule

        // A lead without a visit date gets a visit; otherwise an approved, unscheduled quote is booked.
        val ok = when {
            c.isLead && c.leadVisitDate.isNullOrBlank() -> scheduleLeadVisitAtSlot(c.id, day, sug.startEpochMillis, duration, rrule)
            else -> {
                val eligible = c.quotes.filter { it.isApproved && it.scheduledDate.isNullOrBlank() }
                // An explicit quote selection wins. Otherwise only a single eligible quote is
                // used, and zero or several eligible quotes return false with no message.
                val qid = state.selectedScheduleQuoteId ?: eligible.singleOrNull()?.quoteId ?: return false
                scheduleQuoteAtSlot(c.id, qid, day, sug.startEpochMillis, duration, rrule)
            }
        }
        // Navigation and reset happen only on success. A past-date result leaves the screen as it
        // is, with the pending commit set.
        if (ok) completeClientDayBookingAfterPersist()
        return ok
    }

    /**
     * Job duration is clamped to 1..1440 and trip and buffer to 0..480 minutes. The index restarts
     * at 0 and the UI jumps to the first new slot. If the new list is empty the selection is left
     * as it was.
     */
    fun updateBookingScheduleParams(jobDurationMinutes: Int, tripMinutes: Int, bufferMinutes: Int) {
        state.scheduleBookingJobDurationMinutes = jobDurationMinutes.coerceIn(1, 1_440)
        state.scheduleBookingTripMinutes = tripMinutes.coerceIn(0, 480)
        state.scheduleBookingBufferMinutes = bufferMinutes.coerceIn(0, 480)
        state.scheduleBookingSlotIndex = 0
        val anchor = state.selectedDate
        if (anchor != null) {
            val slots = bookingSlotsForHorizon(anchor)
            slots.firstOrNull()?.let { syncUiToBookingSlot(it) }
        }
    }

    /**
     * An unparseable day string leaves the selection unchanged. The view month changes only when
     * the slot's day falls outside the month shown.
     */
    private fun syncUiToBookingSlot(sug: ScheduleSuggestionEngine.ScheduleSuggestion) {
        val day = OpsDates.parseIsoOrNull(sug.dayDateString) ?: return
        state.scheduleMonthGridFocusDate = null
        state.selectedDate = day
        if (day.month != state.viewDate.month || day.year != state.viewDate.year) {
            state.viewDate = OpsDates.firstOfMonth(day)
        }
    }

    /**
     * The weekday check uses ISO day numbers, Monday 1 through Sunday 7. Unavailable dates are
     * passed only to the slot computation. The horizon is anchored on the tapped day, and the
     * index is set to that day's first slot.
     */
    private fun handleBookingCalendarDayTap(d: LocalDate) {
        val dowOk = d.dayOfWeek.isoDayNumber in state.schedulingWorkDays
        if (!dowOk) {
            showSnackbar("Scheduling isn’t available on non-work days.")
            return
        }
        val slots = bookingSlotsForHorizon(d)
        val firstOnDay = ScheduleBookingController.firstSlotIndexOnDay(slots, d)
            ?: run {
                showSnackbar("No open slot on that day. Try another day or adjust scheduling settings.")
                return
            }
        state.scheduleBookingSlotIndex = firstOnDay
        syncUiToBookingSlot(slots[firstOnDay])
    }

    /**
     * Prefers the session's target day, which syncUiToMoveSlot keeps aligned with the displayed
     * slot.
     */
    fun confirmMoveSessionSlot(): Boolean {
        val day = state.scheduleMoveSession?.targetDay ?: state.selectedDate ?: return false
        return confirmCalendarMoveAtDisplayedSlot(day, state.scheduleMoveSlotIndex)
    }

    /**
     * With a session, the day and slotIndex arguments are ignored. The global state index is
     * converted into a target day, a per-day index and that day's slot list, because
     * applyScheduleMoveSlot works on one day's list. Without a session, the given day's own list
     * is used with slotIndex clamped.
     */
    fun confirmCalendarMoveAtDisplayedSlot(day: LocalDate, slotIndex: Int): Boolean {
        val pick = state.scheduleMovePick ?: state.scheduleMoveSession?.pick ?: return false
        val sess = state.scheduleMoveSession
        if (sess != null) {
            val globalIdx = state.scheduleMoveSlotIndex.coerceIn(0, sess.slots.lastIndex)
            val scoped = ScheduleBookingController.dayScopedMoveSlotAtGlobalIndex(sess.slots, globalIdx)
                ?: return false
            if (!applyScheduleMoveSlot(
                    pick,
                    scoped.targetDay,
                    scoped.slotIndex,
                    scoped.daySlots,
                    jobDurationMinutes = state.scheduleMoveJobDurationMinutes,
                )
            ) {
                return false
            }
            exitToCalendarBrowseAfterMoveCommit()
            return true
        }
        val slots = moveSlotsForDay(day)
        if (slots.isEmpty()) {
            showSnackbar("No open slot on that day. Try another day or adjust scheduling settings.")
            return false
        }
        val idx = slotIndex.coerceIn(0, slots.lastIndex)
        if (!applyScheduleMoveSlot(
                pick,
                day,
                idx,
                slots,
                jobDurationMinutes = state.scheduleMoveJobDurationMinutes,
            )
        ) {
            return false
        }
        exitToCalendarBrowseAfterMoveCommit()
        return true
    }

    /**
     * Move duration, trip and buffer are not reset here. beginScheduleMovePick reloads them from
     * the profile.
     */
    fun clearScheduleMoveMode() {
        state.scheduleMovePick = null
        state.scheduleMoveSession = null
        state.scheduleMoveSlotIndex = 0
        state.scheduleMoveCommittedPick = null
        state.scheduleMoveShowJobDurations = false
    }

    /**
     * Slots for one day only, built from the move parameter set. The next-slot methods use this
     * list, so their indices are per day.
     */
    fun moveSlotsForDay(day: LocalDate): List<ScheduleSuggestionEngine.ScheduleSuggestion> =
        ScheduleBookingController.slotsForScheduleDay(
            targetDay = day,
            workDays = state.schedulingWorkDays,
            unavailableIsoDates = state.schedulingUnavailableDates,
            calendarRegistry = state.calendarRegistry,
            deviceAppointments = state.deviceCalendarBusyForScheduling,
            jobDurationMinutes = state.scheduleMoveJobDurationMinutes,
            tripMinutesEachWay = state.scheduleMoveTripMinutes,
            bufferMinutes = state.scheduleMoveBufferMinutes,
        )

    /**
     * Slots across a horizon anchored on anchorDay. Move session indices refer to this list, not
     * to a single day.
     */
    fun moveSlotsForHorizon(anchorDay: LocalDate): List<ScheduleSuggestionEngine.ScheduleSuggestion> =
        ScheduleBookingController.slotsForScheduleMoveHorizon(
            anchorDate = anchorDay,
            workDays = state.schedulingWorkDays,
            unavailableIsoDates = state.schedulingUnavailableDates,
            calendarRegistry = state.calendarRegistry,
            deviceAppointments = state.deviceCalendarBusyForScheduling,
            jobDurationMinutes = state.scheduleMoveJobDurationMinutes,
            tripMinutesEachWay = state.scheduleMoveTripMinutes,
            bufferMinutes = state.scheduleMoveBufferMinutes,
        )

    /**
     * The new horizon is anchored on the day of the slot now shown, so it follows where the user
     * has navigated. The same slot is kept if its start time and day still match. Otherwise the
     * old numeric index is kept, clamped. An empty result leaves the session and its old slots
     * untouched.
     */
    fun refreshMoveSessionSlots() {
        val sess = state.scheduleMoveSession ?: return
        val current = sess.slots.getOrNull(state.scheduleMoveSlotIndex)
        val anchorDay = current?.dayDateString?.let { OpsDates.parseIsoOrNull(it) } ?: sess.targetDay
        val newSlots = moveSlotsForHorizon(anchorDay)
        if (newSlots.isEmpty()) return
        val newIndex = current
            ?.let { c ->
                newSlots.indexOfFirst { it.startEpochMillis == c.startEpochMillis && it.dayDateString == c.dayDateString }
                    .takeIf { it >= 0 }
            }
            ?: state.scheduleMoveSlotIndex.coerceIn(0, newSlots.lastIndex)
        state.scheduleMoveSession = sess.copy(targetDay = anchorDay, slots = newSlots)
        state.scheduleMoveSlotIndex = newIndex.coerceIn(0, newSlots.lastIndex)
        syncUiToMoveSlot(newSlots[state.scheduleMoveSlotIndex])
    }

    /**
     * Duration, trip and buffer use the same clamps as booking, and the open session is recomputed
     * at once with the new values.
     */
    fun updateMoveScheduleParams(jobDurationMinutes: Int, tripMinutes: Int, bufferMinutes: Int) {
        state.scheduleMoveJobDurationMinutes = jobDurationMinutes.coerceIn(1, 1_440)
        state.scheduleMoveTripMinutes = tripMinutes.coerceIn(0, 480)
        state.scheduleMoveBufferMinutes = bufferMinutes.coerceIn(0, 480)
        refreshMoveSessionSlots()
    }

    /**
     * Rewrites only the recurrence of the just-moved job, keeping its stored day and start. For a
     * quote, a missing stored duration falls back to the move duration. The patch result is
     * ignored, and onScheduled runs whenever the pick and its record were found.
     */
    fun patchMoveCommittedRecurrence(recurrenceRule: String?) {
        val pick = state.scheduleMoveCommittedPick ?: return
        when (pick) {
            is ScheduleMovePick.QuoteJob -> {
                val client = ClientManager.getAllClients().firstOrNull { it.id == pick.clientId } ?: return
                val quote = client.quotes.firstOrNull { it.quoteId == pick.quoteId } ?: return
                val dayKey = JobScheduleRules.storedScheduledDateKeyOrNull(quote.scheduledDate) ?: return
                ClientManager.patchQuoteScheduledDateIfValid(
                    pick.clientId,
                    pick.quoteId,
                    dayKey,
                    state.schedulingWorkDays,
                    recurrenceRule,
                    scheduledStartEpochMillis = quote.scheduledStartEpochMillis,
                    scheduledDurationMinutes = quote.scheduledDurationMinutes ?: state.scheduleMoveJobDurationMinutes,
                    false,
                )
            }
            is ScheduleMovePick.LeadVisit -> {
                val c = ClientManager.getAllClients().firstOrNull { it.id == pick.clientId } ?: return
                val dayKey = JobScheduleRules.storedScheduledDateKeyOrNull(c.leadVisitDate) ?: return
                ClientManager.patchLeadVisitDateIfValid(pick.clientId, dayKey, state.schedulingWorkDays, recurrenceRule, false)
            }
        }
        state.onScheduled()
    }

    /**
     * Same clamps as updateMoveScheduleParams, applied to the profile defaults.
     */
    private fun resetMoveScheduleParamsFromProfile() {
        val p = ProfileManager.profile
        state.scheduleMoveJobDurationMinutes = p.defaultJobDurationMinutes.coerceIn(1, 1_440)
        state.scheduleMoveTripMinutes = p.defaultTripMinutesEachWay.coerceIn(0, 480)
        state.scheduleMoveBufferMinutes = p.interimBufferMinutes.coerceIn(0, 480)
    }

    /**
     * The handoff must run first, because it reads the session and slot index that
     * clearScheduleMoveMode wipes.
     */
    private fun exitToCalendarBrowseAfterMoveCommit() {
        finishScheduleMoveSessionWithCalendarHandoff()
        exitToCalendarBrowseAfterMoveDismiss()
    }

    /**
     * The date selection is cleared only when no client is set on the screen.
     */
    private fun exitToCalendarBrowseAfterMoveDismiss() {
        clearScheduleMoveMode()
        if (state.client == null) {
            state.scheduleMonthGridFocusDate = null
            state.selectedDate = null
        }
    }

    /**
     * The two callback references let the controller clear a quote's or lead's artifacts on the
     * day the job leaves. Only Success calls onScheduled.
     */
    fun applyScheduleMoveSlot(
        pick: ScheduleMovePick,
        targetDay: LocalDate,
        slotIndex: Int,
        slotList: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
        bypassPastDateCheck: Boolean = false,
        jobDurationMinutes: Int? = null,
    ): Boolean =
        when (
            val result = ScheduleBookingController.applyMoveSlot(
                today = state.today,
                workDays = state.schedulingWorkDays,
                pick = pick,
                targetDay = targetDay,
                slotIndex = slotIndex,
                slotList = slotList,
                bypassPastDateCheck = bypassPastDateCheck,
                jobDurationMinutes = jobDurationMinutes,
                onQuoteArtifactsCleared = state::onQuoteScheduleClearedOnDay,
                onLeadArtifactsCleared = state::onLeadVisitArtifactsOnlyClearedOnDay,
            )
        ) {
            ScheduleMoveApplyResult.Success -> {
                state.onScheduled()
                true
            }
            is ScheduleMoveApplyResult.PastDate -> {
                // The rejected move is stored so it can be confirmed later. The
                // bypassPastDateCheck parameter lets a later call skip this check.
                state.pendingPastScheduleCommit = result.commit
                false
            }
            ScheduleMoveApplyResult.Failed -> {
                // While a past-date commit is pending, the generic failure snackbar is suppressed.
                if (state.pendingPastScheduleCommit == null) {
                    showSnackbar("Scheduling isn’t available on non-work days.")
                }
                false
            }
        }

    /**
     * If a device calendar handoff is pending, its onDone callback is replaced (not chained)
     * so the reset and navigation run only after the handoff finishes. Otherwise they run right
     * away.
     */
    fun completeClientDayBookingAfterPersist() {
        val pending = state.pendingCalendarHandoff
        if (pending != null) {
            // Navigation waits until the device calendar handoff has finished.
            state.pendingCalendarHandoff = pending.copy(
                onDone = {
                    state.scheduleMonthGridFocusDate = null
                    state.selectedDate = null
                    state.onScheduled()
                    state.onNavigateToDashboardSchedule()
                },
            )
            return
        }
        // Same four steps in the same order as the deferred callback above, run at once because no
        // handoff is waiting.
        state.scheduleMonthGridFocusDate = null
        state.selectedDate = null
        state.onScheduled()
        state.onNavigateToDashboardSchedule()
    }

    /**
     * Unlike a commit, this keeps scheduleMovePick, the committed pick and the duration toggle. It
     * clears only the session and its index, after the handoff has read them.
     */
    fun finishScheduleMoveSessionFromUi() {
        finishScheduleMoveSessionWithCalendarHandoff()
        state.scheduleMoveSession = null
        state.scheduleMoveSlotIndex = 0
        state.onScheduled()
    }

    /**
     * Taps are handled by mode in priority order: marking days off, then booking, then moving.
     * With none of these, a tap just selects the day.
     */
    fun handleScheduleCalendarDayTap(d: LocalDate) {
        if (state.markDaysOffMode) {
            state.toggleScheduleDayOff(d)
            state.scheduleMonthGridFocusDate = null
            state.selectedDate = d
            return
        }
        if (state.scheduleBookingActive) {
            handleBookingCalendarDayTap(d)
            return
        }
        val pick = state.scheduleMovePick ?: state.scheduleMoveSession?.pick
        if (pick == null) {
            state.scheduleMonthGridFocusDate = null
            state.selectedDate = d
            return
        }
        val dowOk = d.dayOfWeek.isoDayNumber in state.schedulingWorkDays
        if (!dowOk) {
            showSnackbar("Scheduling isn’t available on non-work days.")
            return
        }
        val slots = moveSlotsForHorizon(d)
        val firstOnDay = ScheduleBookingController.firstSlotIndexOnDay(slots, d) ?: run {
            showSnackbar("No open slot on that day. Try another day or adjust scheduling settings.")
            return
        }
        // A tap replaces any existing session with a new one anchored on the tapped day. The
        // committed pick is dropped, so a later patchMoveCommittedRecurrence does nothing.
        state.scheduleMoveCommittedPick = null
        state.scheduleMoveSession = ScheduleMoveSession(pick, d, slots)
        state.scheduleMovePick = null
        state.scheduleMoveSlotIndex = firstOnDay
        syncUiToMoveSlot(slots[firstOnDay])
    }

    /**
     * Move settings are reloaded from the profile before slots are computed, so every move starts
     * from the profile defaults. The anchor is the job's current day, or today when it has none.
     */
    fun beginScheduleMovePick(pick: ScheduleMovePick) {
        // The job's schedule before the move, for the Undo its quote offers once the move is saved.
        if (pick is ScheduleMovePick.QuoteJob) {
            ClientManager.findQuoteByQuoteId(pick.quoteId)?.let { q ->
                QuoteScheduleUndoHandoff.arm(pick.clientId, q.quoteId, q.scheduledDate, q.scheduledStartEpochMillis, q.scheduledDurationMinutes, q.scheduleRecurrenceRule)
            }
        }
        state.scheduleMoveCommittedPick = null
        state.scheduleMoveShowJobDurations = false
        resetMoveScheduleParamsFromProfile()
        val anchor = ScheduleBookingController.scheduledDayForMovePick(pick) ?: state.today
        openMoveSessionForPick(pick, anchor, preferCurrentScheduledSlot = true)
    }

    /**
     * preferCurrentScheduledSlot opens on the job's own slot. Otherwise the session opens on the
     * anchor day's first slot, falling back to 0, and the result is clamped either way.
     */
    private fun openMoveSessionForPick(
        pick: ScheduleMovePick,
        anchorDay: LocalDate,
        preferCurrentScheduledSlot: Boolean,
    ) {
        val slots = moveSlotsForHorizon(anchorDay)
        // With no slots, only a bare pick is kept and the anchor day is shown, so
        // advanceMoveSessionSlot can try again later from the selected date.
        if (slots.isEmpty()) {
            state.scheduleMovePick = pick
            state.scheduleMoveSession = null
            state.scheduleMoveSlotIndex = 0
            state.scheduleMonthGridFocusDate = null
            state.selectedDate = anchorDay
            if (anchorDay.month != state.viewDate.month || anchorDay.year != state.viewDate.year) {
                state.viewDate = OpsDates.firstOfMonth(anchorDay)
            }
            return
        }
        val index = if (preferCurrentScheduledSlot) {
            ScheduleBookingController.globalSlotIndexForMovePick(slots, pick, anchorDay)
        } else {
            ScheduleBookingController.firstSlotIndexOnDay(slots, anchorDay) ?: 0
        }.coerceIn(0, slots.lastIndex)
        // The pick moves into the session. Paths here that set either the bare pick or the session
        // clear the other.
        state.scheduleMovePick = null
        state.scheduleMoveSession = ScheduleMoveSession(pick = pick, targetDay = anchorDay, slots = slots)
        state.scheduleMoveSlotIndex = index
        syncUiToMoveSlot(slots[index])
    }

    /**
     * Also updates the session's targetDay to the slot's day, so later confirm and refresh calls
     * use the day on screen.
     */
    private fun syncUiToMoveSlot(sug: ScheduleSuggestionEngine.ScheduleSuggestion) {
        val day = OpsDates.parseIsoOrNull(sug.dayDateString) ?: return
        state.scheduleMoveSession = state.scheduleMoveSession?.copy(targetDay = day)
        state.scheduleMonthGridFocusDate = null
        state.selectedDate = day
        if (day.month != state.viewDate.month || day.year != state.viewDate.year) {
            state.viewDate = OpsDates.firstOfMonth(day)
        }
    }

    /**
     * The controller picks the day or days to clear from the selected date and the session's
     * target day. An Invalid plan returns before anything changes, so move mode stays active and
     * no snackbar is shown.
     */
    fun performUnscheduleFromMovePick(pick: ScheduleMovePick) {
        val plan = ScheduleBookingController.planUnscheduleFromMovePick(
            pick = pick,
            selectedDate = state.selectedDate,
            moveSessionTargetDay = state.scheduleMoveSession?.targetDay,
        )
        when (plan) {
            is ScheduleUnscheduleMovePlan.QuoteJob -> {
                ClientManager.clearQuoteScheduledDate(plan.clientId, plan.quoteId)
                // Records the cleared schedule for the quote undo flow, whose earlier state
                // beginScheduleMovePick armed.
                QuoteScheduleUndoHandoff.recordQuoteScheduleAfterPersistence(plan.clientId, plan.quoteId)
                plan.clearArtifactDays.forEach { d -> state.onQuoteScheduleClearedOnDay(d, plan.quoteId) }
            }
            is ScheduleUnscheduleMovePlan.LeadVisit -> {
                // For a lead, only the state callback runs here. No ClientManager call is made.
                state.onLeadVisitScheduleClearedOnDay(plan.clearDay, plan.clientId)
            }
            ScheduleUnscheduleMovePlan.Invalid -> return
        }
        exitToCalendarBrowseAfterMoveDismiss()
        state.onScheduled()
        showSnackbar("Removed from schedule")
    }

    /**
     * By default the device-calendar handoff follows the profile setting. The handoff is offered
     * only when that flag is on and the controller returned one. NotAllowed fails silently, and
     * AlreadyScheduledUseMove points the user to the move gesture instead.
     */
    fun scheduleLeadVisitAtSlot(
        clientId: String,
        scheduledDate: LocalDate,
        startMillis: Long,
        durationMinutes: Int,
        rrule: String?,
        bypassPastDateCheck: Boolean = false,
        includeDeviceCalendarHandoff: Boolean = ProfileManager.profile.addScheduledJobsToDeviceCalendar,
        allowOverwriteExistingSchedule: Boolean = false,
    ): Boolean =
        when (
            val result = ScheduleBookingController.scheduleLeadVisitAtSlot(
                today = state.today,
                workDays = state.schedulingWorkDays,
                clientId = clientId,
                scheduledDate = scheduledDate,
                startMillis = startMillis,
                durationMinutes = durationMinutes,
                rrule = rrule,
                bypassPastDateCheck = bypassPastDateCheck,
                includeDeviceCalendarHandoff = includeDeviceCalendarHandoff,
                allowOverwriteExistingSchedule = allowOverwriteExistingSchedule,
            )
        ) {
            is ScheduleLeadBookingResult.Booked -> {
                if (includeDeviceCalendarHandoff) {
                    result.calendarHandoff?.let { offerLeadCalendarHandoff(it) }
                }
                true
            }
            is ScheduleLeadBookingResult.PastDate -> {
                state.pendingPastScheduleCommit = result.commit
                false
            }
            ScheduleLeadBookingResult.AlreadyScheduledUseMove -> {
                showSnackbar(
                    "This lead already has a visit date. Long-press the visit in the list below, then tap another day to move it.",
                )
                false
            }
            ScheduleLeadBookingResult.NotAllowed -> false
        }

    /**
     * A session's pick takes precedence over a bare pick. confirmCalendarMoveAtDisplayedSlot
     * checks them in the opposite order.
     */
    fun scheduleMoveActivePick(): ScheduleMovePick? =
        state.scheduleMoveSession?.pick ?: state.scheduleMovePick

    /**
     * Mirrors scheduleLeadVisitAtSlot for an approved quote, with the same result handling and the
     * same default for the handoff flag.
     */
    fun scheduleQuoteAtSlot(
        clientId: String,
        quoteId: String,
        scheduledDate: LocalDate,
        startMillis: Long,
        durationMinutes: Int,
        rrule: String?,
        bypassPastDateCheck: Boolean = false,
        includeDeviceCalendarHandoff: Boolean = ProfileManager.profile.addScheduledJobsToDeviceCalendar,
        allowOverwriteExistingSchedule: Boolean = false,
    ): Boolean =
        when (
            val result = ScheduleBookingController.scheduleQuoteAtSlot(
                today = state.today,
                workDays = state.schedulingWorkDays,
                clientId = clientId,
                quoteId = quoteId,
                scheduledDate = scheduledDate,
                startMillis = startMillis,
                durationMinutes = durationMinutes,
                rrule = rrule,
                bypassPastDateCheck = bypassPastDateCheck,
                includeDeviceCalendarHandoff = includeDeviceCalendarHandoff,
                allowOverwriteExistingSchedule = allowOverwriteExistingSchedule,
            )
        ) {
            is ScheduleQuoteBookingResult.Booked -> {
                if (includeDeviceCalendarHandoff) {
                    result.calendarHandoff?.let { offerQuoteCalendarHandoff(it) }
                }
                true
            }
            is ScheduleQuoteBookingResult.PastDate -> {
                state.pendingPastScheduleCommit = result.commit
                false
            }
            ScheduleQuoteBookingResult.AlreadyScheduledUseMove -> {
                showSnackbar(
                    "This job already has a scheduled day. Long-press it in the list below, then tap another day to move it.",
                )
                false
            }
            ScheduleQuoteBookingResult.NotAllowed -> false
        }

    /**
     * Nothing is offered without a session, with an out-of-range index, or with the profile
     * setting off. The handoff uses the clamped move duration, not a duration stored on the job.
     */
    private fun finishScheduleMoveSessionWithCalendarHandoff() {
        val sess = state.scheduleMoveSession ?: return
        val sug = sess.slots.getOrNull(state.scheduleMoveSlotIndex) ?: return
        if (!ProfileManager.profile.addScheduledJobsToDeviceCalendar) return
        val jobDur = state.scheduleMoveJobDurationMinutes.coerceIn(1, 1_440)
        when (val p = sess.pick) {
            is ScheduleMovePick.QuoteJob -> {
                // A quote handoff is skipped when its client or quote is missing.
                val client = ClientManager.getAllClients().firstOrNull { it.id == p.clientId } ?: return
                val quote = client.quotes.firstOrNull { it.quoteId == p.quoteId } ?: return
                offerQuoteCalendarHandoff(
                    ScheduleCalendarHandoffQuote(
                        clientId = p.clientId,
                        quoteId = p.quoteId,
                        startMillis = sug.startEpochMillis,
                        durationMinutes = jobDur,
                        recurrenceRule = quote.scheduleRecurrenceRule,
                    ),
                )
            }
            is ScheduleMovePick.LeadVisit -> {
                // A lead handoff is still offered when the client is missing, with a null
                // recurrence.
                offerLeadCalendarHandoff(
                    ScheduleCalendarHandoffLead(
                        clientId = p.clientId,
                        startMillis = sug.startEpochMillis,
                        durationMinutes = jobDur,
                        recurrenceRule = ClientManager.getAllClients().firstOrNull { it.id == p.clientId }?.leadVisitRecurrenceRule,
                    ),
                )
            }
        }
    }

    /**
     * Replaces any pending handoff. The no-op onDone may later be replaced by
     * completeClientDayBookingAfterPersist.
     */
    private fun offerLeadCalendarHandoff(handoff: ScheduleCalendarHandoffLead) {
        // A null request returns early, leaving any earlier pending handoff in place.
        val request = ScheduleCalendarHandoffRequests.leadCalendarRequest(handoff) ?: return
        state.pendingCalendarHandoff = PendingCalendarHandoff(
            request = request,
            onDone = {},
        )
    }

    private fun offerQuoteCalendarHandoff(handoff: ScheduleCalendarHandoffQuote) {
        // Same rule as the lead version: a null request leaves the current pending handoff as it
        // is.
        val request = ScheduleCalendarHandoffRequests.quoteCalendarRequest(handoff) ?: return
        state.pendingCalendarHandoff = PendingCalendarHandoff(
            request = request,
            onDone = {},
        )
    }

    /**
     * Launching lets non-suspending callers show messages, and each message runs in its own
     * coroutine on snackbarScope.
     */
    private fun showSnackbar(message: String) {
        snackbarScope.launch { state.showSnackbar(message) }
    }
}
