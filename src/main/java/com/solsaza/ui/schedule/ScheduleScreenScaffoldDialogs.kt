/*
 * Shows up to three independent dialogs, each driven by one field of the screen state. A dialog
 * appears while its field is non-null or true, and dismissing or confirming clears that field. The
 * past-date confirmation branches on the kind of pending commit. It either books a quote job or
 * lead visit with the past-date check bypassed, or starts a move session on the target day. The
 * unschedule confirmation passes the pick to booking, and the help dialog only toggles its flag.
 */
package com.solsaza.ui.schedule

import androidx.compose.runtime.Composable

import com.solsaza.core.OpsDates
import com.solsaza.logic.schedule.ScheduleMoveSession

/** Dialogs shown over the schedule screen, driven by the pending fields of [state]. */
@Composable
internal fun ScheduleScreenScaffoldDialogs(state: ScheduleScreenState) {
    val booking = state.booking
    state.pendingPastScheduleCommit?.let { pending ->
        SchedulePastDateCommitDialog(
            pending = pending,
            onDismiss = { state.pendingPastScheduleCommit = null },
            onConfirm = {
                when (pending) {
                    is com.solsaza.logic.schedule.SchedulePastDateCommit.BookQuoteJob -> {
                        // bypassPastDateCheck is true because the user has already confirmed the past date.
                        // Booking finishes only when the persist reports success.
                        if (booking.scheduleQuoteAtSlot(
                                clientId = pending.clientId,
                                quoteId = pending.quoteId,
                                scheduledDate = pending.scheduledDate,
                                startMillis = pending.startMillis,
                                durationMinutes = pending.durationMinutes,
                                rrule = pending.rrule,
                                bypassPastDateCheck = true,
                            )
                        ) {
                            // This runs only when scheduling returns true; on false the pending
                            // commit is still cleared below.
                            booking.completeClientDayBookingAfterPersist()
                        }
                    }
                    is com.solsaza.logic.schedule.SchedulePastDateCommit.BookLeadVisit -> {
                        // The lead-visit path matches the quote path except that no quote ID is
                        // passed.
                        if (booking.scheduleLeadVisitAtSlot(
                                clientId = pending.clientId,
                                scheduledDate = pending.scheduledDate,
                                startMillis = pending.startMillis,
                                durationMinutes = pending.durationMinutes,
                                rrule = pending.rrule,
                                bypassPastDateCheck = true,
                            )
                        ) {
                            booking.completeClientDayBookingAfterPersist()
                        }
                    }
                    is com.solsaza.logic.schedule.SchedulePastDateCommit.MoveJob -> {
                        state.scheduleMoveSession =
                            ScheduleMoveSession(
                                pick = pending.pick,
                                targetDay = pending.targetDay,
                                slots = pending.slots,
                            )
                        // The pick is cleared once it has been moved into the session.
                        state.scheduleMovePick = null
                        // With three slots, lastIndex is 2, so an index of 5 becomes 2. With no
                        // slots, lastIndex -1 is raised to 0, so the index becomes 0.
                        state.scheduleMoveSlotIndex = pending.slotIndex.coerceIn(0, (pending.slots.lastIndex).coerceAtLeast(0))
                        state.scheduleMonthGridFocusDate = null
                        // Month-grid focus is cleared and the target day selected, so the screen
                        // shows the day being moved to.
                        state.selectedDate = pending.targetDay
                        // Both fields are compared because the same month in another year still
                        // needs a switch. A target of 2024-03-10 while viewing March 2023 moves
                        // the view to 2024-03-01.
                        if (pending.targetDay.month != state.viewDate.month ||
                            pending.targetDay.year != state.viewDate.year
                        ) {
                            state.viewDate = OpsDates.firstOfMonth(pending.targetDay)
                        }
                    }
                }
                state.pendingPastScheduleCommit = null
            },
        )
    }
    // The confirm callback unschedules the value the dialog hands back, then clears the pending
    // pick.
    state.pendingUnscheduleFromMovePick?.let { pick ->
        ScheduleUnscheduleMoveConfirmDialog(
            pick = pick,
            onDismiss = { state.pendingUnscheduleFromMovePick = null },
            onConfirm = {
                booking.performUnscheduleFromMovePick(it)
                state.pendingUnscheduleFromMovePick = null
            },
        )
    }
    if (state.showFilterManagedHelp) {
        // This dialog only reads the flag and resets it on dismiss.
        ScheduleFilterManagedHelpDialog(onDismiss = { state.showFilterManagedHelp = false })
    }
}
