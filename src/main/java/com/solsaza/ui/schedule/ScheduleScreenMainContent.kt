/*
 * Draws the schedule screen body from top to bottom: a booking banner and a move banner when their
 * modes are on, the month card, and a scrolling area below it. The scrolling area shows the day
 * detail when a date is selected and the browse panel otherwise. Every user action either writes a
 * plain field of state or is handed to the booking handler, so this composable holds no state of
 * its own besides remembered slot and info lists. Those lists are cached with remember, keyed on
 * lists of every input they depend on, so they are rebuilt only when one of those inputs changes.
 */
package com.solsaza.ui.schedule

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solsaza.core.OpsDates
import com.solsaza.logic.schedule.ScheduleMovePick
import com.solsaza.ui.ProfessionalBackground
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus

/**
 * Month nav/grid, job-mode banners, and either the day-detail column for the selected date or the browse panel.
 */
@Composable
internal fun ScheduleScreenMainContent(
    state: ScheduleScreenState,
    derived: ScheduleScreenDerivedData,
    contentPadding: PaddingValues,
) {
    // The booking handler receives every booking and move action below; callbacks here only
    // forward arguments or flip flags on state.
    val booking = state.booking
    val palette = rememberScheduleCalendarPalette()
    val client = state.client
    // Read once per recomposition and used both as the banner's context and as the condition for
    // leaving booking mode on cancel.
    val focusQuoteId = state.focusQuoteId

    ProfessionalBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            // Accept is enabled only while a date is selected. On cancel, both the grid focus and
            // the selection are cleared, but onExitBookingMode runs only when a quote is in focus;
            // otherwise only the date selections are reset here.
            if (state.scheduleBookingActive) {
                ScheduleBookingJobBanner(
                    focusQuoteId = focusQuoteId,
                    nextSuggestionAvailable = booking.canAdvanceBookingSuggestion(),
                    acceptSlotEnabled = state.selectedDate != null,
                    showJobDurations = state.scheduleBookingShowJobDurations,
                    onAcceptSlot = { booking.confirmBookingAtDisplayedSlot() },
                    onNextSuggestion = { booking.advanceBookingSuggestion() },
                    onToggleJobDurations = {
                        state.scheduleBookingShowJobDurations = !state.scheduleBookingShowJobDurations
                    },
                    onCancel = {
                        state.scheduleMonthGridFocusDate = null
                        state.selectedDate = null
                        if (focusQuoteId != null) state.onExitBookingMode()
                    },
                )
                // The gap is emitted only with the banner, so no empty space is left when booking
                // is off.
                Spacer(Modifier.height(6.dp))
            }

            // "Schedule this slot" does nothing while no date is selected. An unschedule request
            // is not carried out directly: the active pick, if there is one, is stored in
            // pendingUnscheduleFromMovePick for a later step to act on.
            if (state.calendarScheduleMoveActive) {
                ScheduleMoveJobBanner(
                    scheduleMovePick = state.scheduleMovePick,
                    scheduleMoveSession = state.scheduleMoveSession,
                    nextSuggestionAvailable = booking.canAdvanceMoveSuggestion(),
                    scheduleThisSlotEnabled = state.selectedDate != null,
                    showJobDurations = state.scheduleMoveShowJobDurations,
                    onScheduleThisSlot = {
                        state.selectedDate?.let { d ->
                            booking.confirmCalendarMoveAtDisplayedSlot(
                                d,
                                state.scheduleMoveSlotIndex,
                            )
                        }
                    },
                    onRequestUnscheduleFromMove = {
                        booking.scheduleMoveActivePick()?.let { pick ->
                            state.pendingUnscheduleFromMovePick = pick
                        }
                    },
                    onNextSuggestion = { booking.advanceMoveSessionSlot() },
                    onToggleJobDurations = {
                        state.scheduleMoveShowJobDurations = !state.scheduleMoveShowJobDurations
                    },
                    onCancelMovePick = { booking.clearScheduleMoveMode() },
                )
                // Same conditional gap as under the booking banner.
                Spacer(Modifier.height(6.dp))
            }

            // Marking days off is disabled while either booking or move mode is active. Month
            // paging adds a one-month DatePeriod to viewDate, and kotlinx-datetime clamps the day
            // when the target month is shorter. The highlighted cell is the grid focus date when
            // set, falling back to selectedDate.
            ScheduleScreenMonthCard(
                viewDate = state.viewDate,
                today = state.today,
                schedulingWorkDays = derived.profileSnapshot.schedulingWorkDays,
                schedulingUnavailableDates = derived.profileSnapshot.schedulingUnavailableDates,
                calendarRegistry = state.calendarRegistry,
                indScheduledDates = derived.indScheduledDates,
                filterManagedOnly = state.filterManagedOnly,
                dataRevision = state.dataRevision,
                scheduleRegistryRevision = state.scheduleRegistryRevision,
                calendarWeekStartsOnMonday = derived.profileSnapshot.calendarWeekStartsOnMonday,
                markDaysOffMode = state.markDaysOffMode,
                markDaysOffEnabled = !state.calendarScheduleMoveActive && !state.scheduleBookingActive,
                onMarkDaysOffModeChange = { state.markDaysOffMode = it },
                onPreviousMonth = { state.viewDate = state.viewDate.plus(DatePeriod(months = -1)) },
                onNextMonth = { state.viewDate = state.viewDate.plus(DatePeriod(months = 1)) },
                onDateClick = { d -> booking.handleScheduleCalendarDayTap(d) },
                palette = palette,
                selectedDate = state.scheduleMonthGridFocusDate ?: state.selectedDate,
            )

            // weight(1f) gives this column the height left under the banners and month card, so
            // only this part scrolls and the month grid stays in place.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                // Copied into a local because selectedDate is a mutable state property, which
                // cannot be smart-cast to non-null.
                val sd = state.selectedDate
                if (sd != null) {
                    val selectedDateStr = sd.toString()
                    // The list is spread into remember's vararg keys, so a change to any entry
                    // recomputes the slots. Examples are a new buffer length or a bump of either
                    // registry counter.
                    val bookingTickKey = listOf<Any>(
                        sd,
                        state.scheduleBookingActive,
                        state.scheduleBookingJobDurationMinutes,
                        state.scheduleBookingTripMinutes,
                        state.scheduleBookingBufferMinutes,
                        state.scheduleRegistryRevision,
                        derived.registryPersistSeq,
                    )
                    // Empty while booking is off, and also empty when bookingSlotsForHorizon
                    // returns null for this day.
                    val bookingBannerSlotsForDay = remember(*bookingTickKey.toTypedArray()) {
                        if (!state.scheduleBookingActive) {
                            emptyList()
                        } else {
                            booking.bookingSlotsForHorizon(sd) ?: emptyList()
                        }
                    }
                    // Includes the move session itself, so starting or replacing a session
                    // refreshes the slots even when the date is unchanged.
                    val moveTickKey = listOf(
                        state.calendarScheduleMoveActive,
                        sd,
                        state.scheduleMoveJobDurationMinutes,
                        state.scheduleMoveTripMinutes,
                        state.scheduleMoveBufferMinutes,
                        state.scheduleMoveSession,
                        state.scheduleRegistryRevision,
                        derived.registryPersistSeq,
                    )
                    val calendarMoveSlotsForDay = remember(*moveTickKey.toTypedArray()) {
                        if (!state.calendarScheduleMoveActive) {
                            emptyList()
                        } else {
                            // The session's own slots win whenever a session exists. Only without
                            // one are the slots computed from the horizon, and that fallback
                            // re-reads state.selectedDate rather than sd.
                            state.scheduleMoveSession?.slots ?: state.selectedDate?.let(
                                booking::moveSlotsForHorizon,
                            ) ?: emptyList()
                        }
                    }
                    // client?.id is a key even though the builder below uses the client only as a
                    // null check; switching clients therefore rebuilds the list.
                    val listTickKey = listOf(
                        client?.id,
                        sd,
                        state.filterManagedOnly,
                        derived.selectedDayHasIndSchedule,
                        state.calendarRegistry,
                        state.scheduleRegistryRevision,
                        derived.registryPersistSeq,
                        state.use24HourClock,
                        state.dataRevision,
                    )
                    // With no client the result is empty, so the detail shows no day info even if
                    // the registry has entries for that date.
                    val list = remember(*listTickKey.toTypedArray()) {
                        client?.let {
                            scheduleDayInfoListForDetail(
                                selectedDateStr,
                                state.calendarRegistry,
                                state.filterManagedOnly,
                                derived.selectedDayHasIndSchedule,
                                state.use24HourClock,
                            )
                        } ?: emptyList()
                    }
                    // Only approved quotes with no scheduled date are offered; a null or blank
                    // scheduledDate both count as unscheduled. This list is not cached and is
                    // refiltered on every recomposition.
                    val quotes = (client?.quotes ?: emptyList()).filter { it.isApproved && it.scheduledDate.isNullOrBlank() }
                    // The scheduling callbacks return false without reaching the handler when
                    // there is no client, and lead visits also require client.isLead. Confirming a
                    // reschedule returns false when no date is selected. Hiding a device calendar
                    // event bumps both the hidden-event counter and scheduleRegistryRevision,
                    // which also invalidates the remembered lists keyed on the registry revision.
                    DayDetailInline(
                        date = sd,
                        today = state.today,
                        quoteContextId = focusQuoteId,
                        client = client,
                        browseOnly = state.scheduleBrowseOnly,
                        workDays = derived.profileSnapshot.schedulingWorkDays,
                        unavailableIsoDates = derived.profileSnapshot.schedulingUnavailableDates,
                        inAppScheduleRevision = derived.registryPersistSeq,
                        infoList = list,
                        scheduleQuoteChoices = quotes,
                        selectedScheduleQuoteId = state.selectedScheduleQuoteId,
                        onScheduleQuoteChange = { state.selectedScheduleQuoteId = it },
                        onSchedule = { scheduledDate, quoteId, startMillis, durationMinutes, rrule ->
                            client != null &&
                                booking.scheduleQuoteAtSlot(client.id, quoteId, scheduledDate, startMillis, durationMinutes, rrule)
                        },
                        onScheduleLeadVisit = { scheduledDate, startMillis, durationMinutes, rrule ->
                            client != null && client.isLead &&
                                booking.scheduleLeadVisitAtSlot(client.id, scheduledDate, startMillis, durationMinutes, rrule)
                        },
                        palette = palette,
                        onDoneBooking = { booking.completeClientDayBookingAfterPersist() },
                        calendarRegistry = state.calendarRegistry,
                        scheduleRegistryRevision = state.scheduleRegistryRevision,
                        onRemoveScheduleListing = state::removeScheduleListing,
                        deviceCalendarBusy = derived.profileSnapshot.deviceCalendarBusyForScheduling,
                        onLeadVisitScheduleClearedOnDay = state::onInAppLeadVisitUnscheduled,
                        onQuoteScheduleClearedOnDay = state::onInAppQuoteUnscheduled,
                        use24HourClock = state.use24HourClock,
                        weekStartsOnMonday = derived.profileSnapshot.calendarWeekStartsOnMonday,
                        onDetailDateChange = { date ->
                            if (state.calendarScheduleMoveActive || state.scheduleBookingActive) {
                                // While booking or moving, a date change in the detail goes
                                // through the same handler as a grid tap, so the mode's slot logic
                                // decides what happens.
                                booking.handleScheduleCalendarDayTap(date)
                            } else {
                                // Outside the modes, selectedDate is left unchanged and only the
                                // grid highlight moves. Returning to the selected date sets the
                                // focus back to null, so the highlight falls back to selectedDate.
                                state.scheduleMonthGridFocusDate = if (date != state.selectedDate) date else null
                                // Both month and year are compared, because the same month number
                                // in another year still needs the grid to page.
                                if (date.month != state.viewDate.month || date.year != state.viewDate.year) {
                                    // viewDate is set to the first of the month, matching how the
                                    // month card is paged.
                                    state.viewDate = OpsDates.firstOfMonth(date)
                                }
                            }
                        },
                        hiddenDeviceCalendarEventRevision = state.hiddenDeviceCalendarEventRevision,
                        onHiddenDeviceCalendarEvent = {
                            state.hiddenDeviceCalendarEventRevision++
                            state.scheduleRegistryRevision++
                        },
                        scheduleDeviceCalendarRegistry = state.scheduleOverlayRegistry,
                        onRequestScheduleMoveQuote = { cid, qid ->
                            booking.beginScheduleMovePick(ScheduleMovePick.QuoteJob(cid, qid))
                        },
                        onRequestScheduleMoveLead = { cid ->
                            booking.beginScheduleMovePick(ScheduleMovePick.LeadVisit(cid))
                        },
                        activeMoveSession = state.scheduleMoveSession,
                        activeMoveSlotIndex = state.scheduleMoveSlotIndex,
                        onMoveSlotIndexChange = { state.scheduleMoveSlotIndex = it },
                        onConfirmRescheduleMove = {
                            state.selectedDate?.let { d ->
                                booking.confirmCalendarMoveAtDisplayedSlot(
                                    d,
                                    state.scheduleMoveSlotIndex,
                                )
                            } ?: false
                        },
                        calendarMoveActive = state.calendarScheduleMoveActive,
                        calendarMoveSlotsForDay = calendarMoveSlotsForDay,
                        bookingBannerActive = state.scheduleBookingActive,
                        bookingBannerSlotsForDay = bookingBannerSlotsForDay,
                        activeBookingSlotIndex = state.scheduleBookingSlotIndex,
                        onBookingSlotIndexChange = { state.scheduleBookingSlotIndex = it },
                        bookingShowJobDurations = state.scheduleBookingShowJobDurations,
                        bookingJobDurationMinutes = state.scheduleBookingJobDurationMinutes,
                        bookingTripMinutes = state.scheduleBookingTripMinutes,
                        bookingBufferMinutes = state.scheduleBookingBufferMinutes,
                        onBookingScheduleParamsChange = booking::updateBookingScheduleParams,
                        bookingRecurrenceRule = state.scheduleBookingRecurrenceRule,
                        onBookingRecurrenceChange = {
                            state.scheduleBookingRecurrenceRule = it
                        },
                        moveCommittedPick = state.scheduleMoveCommittedPick,
                        showMoveJobDurations = state.scheduleMoveShowJobDurations,
                        moveJobDurationMinutes = state.scheduleMoveJobDurationMinutes,
                        moveTripMinutes = state.scheduleMoveTripMinutes,
                        moveBufferMinutes = state.scheduleMoveBufferMinutes,
                        onMoveScheduleParamsChange = booking::updateMoveScheduleParams,
                        onMoveCommittedRecurrenceChange = booking::patchMoveCommittedRecurrence,
                        onDismissMoveCommitted = { booking.clearScheduleMoveMode() },
                    )
                } else {
                    // Reached only when no date is selected; the spacer keeps the panel off the
                    // month card's edge.
                    Spacer(Modifier.height(6.dp))
                    ScheduleScreenBrowsePanel(
                        viewDate = state.viewDate,
                        today = state.today,
                        filterManagedOnly = state.filterManagedOnly,
                        onFilterManagedOnlyChange = { state.filterManagedOnly = it },
                        onShowFilterManagedHelp = { state.showFilterManagedHelp = true },
                        palette = palette,
                        calendarRegistry = state.calendarRegistry,
                        indScheduledDates = derived.indScheduledDates,
                        scheduleRegistryRevision = state.scheduleRegistryRevision,
                        onOpenDay = {
                            state.apply {
                                // Focus is cleared before setting the selection, so the grid
                                // highlight follows the newly opened day through the fallback in
                                // the month card.
                                scheduleMonthGridFocusDate = null
                                selectedDate = it
                            }
                        },
                    )
                }
            }
        }
    }
}
