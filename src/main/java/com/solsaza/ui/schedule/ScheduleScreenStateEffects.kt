/*
 * Builds the schedule screen's state and runs the side effects that keep it consistent. The state
 * object is rebuilt whenever the client id, focused quote, focused entry or data revision changes.
 * On every composition the snackbar host, its scope and a booking bridge are reattached to that
 * state before the effects start. The effects ask for calendar read permission, release the quote
 * undo handoff on disposal, clear conflicting modes and pick a quote to schedule. They also reload
 * device calendar events on a background dispatcher and then auto-open a date for the focused
 * quote, which waits until that reload has set deviceCalendarLoadDone.
 */
package com.solsaza.ui.schedule

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.solsaza.core.OpsDates
import com.solsaza.core.OpsDispatchers
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.DeviceCalendarHiddenEventsPersistence
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.logic.calendar.CalendarProvider
import com.solsaza.logic.schedule.ScheduleDeviceCalendarSynchronizer
import com.solsaza.logic.schedule.ScheduleScreenCoordinator
import com.solsaza.ui.screens.LocalScheduleScreenHosts
import com.solsaza.ui.screens.ScheduleScreenHosts
import kotlinx.coroutines.withContext

@Composable
internal fun rememberScheduleScreenState(
    client: BusinessClient?,
    focusQuoteId: String?,
    focusEntryId: Long,
    dataRevision: Int,
    onScheduled: () -> Unit,
    onNavigateToDashboardSchedule: () -> Unit,
    onExitBookingMode: () -> Unit,
): ScheduleScreenState {
    val hosts = LocalScheduleScreenHosts.current
    // Keyed on client?.id rather than client, so a new client object with the same id keeps the
    // existing state and its selections.
    val state = remember(
        client?.id,
        focusQuoteId,
        focusEntryId,
        dataRevision,
    ) {
        ScheduleScreenState(
            client,
            focusQuoteId,
            focusEntryId,
            dataRevision,
            hosts,
            onScheduled,
            onNavigateToDashboardSchedule,
            onExitBookingMode,
        )
    }
    val snackbarHostState = remember { SnackbarHostState() }
    val snackbarScope = rememberCoroutineScope()
    // Assigned on every composition because the state may have just been rebuilt, while the
    // snackbar host and scope survive key changes.
    state.snackbarHostState = snackbarHostState
    state.snackbarScope = snackbarScope
    // The bridge is recreated only when the state instance or the coroutine scope changes.
    val booking = remember(state, snackbarScope) {
        ScheduleScreenBookingBridge(state, snackbarScope)
    }
    state.booking = booking

    ScheduleScreenStateEffects(
        state = state,
        client = client,
        focusQuoteId = focusQuoteId,
        focusEntryId = focusEntryId,
        dataRevision = dataRevision,
        hosts = hosts,
    )
    return state
}

@Composable
private fun ScheduleScreenStateEffects(
    state: ScheduleScreenState,
    client: BusinessClient?,
    focusQuoteId: String?,
    focusEntryId: Long,
    dataRevision: Int,
    hosts: ScheduleScreenHosts,
) {
    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (!hosts.hasReadCalendarPermission()) {
            hosts.requestReadCalendarPermission()
        }
    }
    // onDispose captures the old client id and focus quote, so a key change or leaving the screen
    // abandons arming for the previous pair.
    DisposableEffect(client?.id, focusQuoteId) {
        onDispose {
            QuoteScheduleUndoHandoff.abandonArmingIfNoCommit(
                client?.id,
                focusQuoteId,
            )
        }
    }
    // Picking or moving a schedule entry turns off days-off marking.
    LaunchedEffect(state.scheduleMovePick, state.scheduleMoveSession) {
        if (state.scheduleMovePick != null || state.scheduleMoveSession != null) {
            state.markDaysOffMode = false
        }
    }
    // Resets the slot choice to the first slot when booking starts or the date changes during
    // booking.
    LaunchedEffect(state.scheduleBookingActive, state.selectedDate) {
        if (state.scheduleBookingActive) {
            state.scheduleBookingSlotIndex = 0
        }
    }
    // Changes whenever a quote's approval, date or recurrence changes, re-running the selection below.
    val scheduleQuotesEligibilityKey =
        client?.quotes?.joinToString("|") { q ->
            listOf(q.quoteId, q.isApproved, q.scheduledDate.orEmpty(), q.scheduleRecurrenceRule.orEmpty()).joinToString(":")
        }.orEmpty()
    // For quotes A (approved, unscheduled) and B (approved, scheduled) with focus on B, B is not
    // eligible. The current selection is kept only if still eligible; otherwise A is chosen, and
    // null if nothing is eligible.
    LaunchedEffect(client?.id, focusQuoteId, scheduleQuotesEligibilityKey) {
        if (client == null) {
            state.selectedScheduleQuoteId = null
            return@LaunchedEffect
        }
        val eligible = client.quotes.filter { it.isApproved && it.scheduledDate.isNullOrBlank() }
        state.selectedScheduleQuoteId = when {
            focusQuoteId != null && eligible.any { it.quoteId == focusQuoteId } -> focusQuoteId
            state.selectedScheduleQuoteId != null &&
                eligible.any { it.quoteId == state.selectedScheduleQuoteId } ->
                state.selectedScheduleQuoteId
            else -> eligible.firstOrNull()?.quoteId
        }
    }
    // Keyed on the state too: a state rebuilt for a new client, focus or data revision starts with
    // an unloaded registry and must load the device calendar again.
    LaunchedEffect(state, state.hiddenDeviceCalendarEventRevision) {
        // Hidden ids are read before switching dispatchers and passed into the reload.
        val hiddenDeviceIdsForReload = DeviceCalendarHiddenEventsPersistence.loadHiddenEventIds(
            state.scheduleOverlayRegistry,
        )
        val reload = withContext(OpsDispatchers.background) {
            ScheduleDeviceCalendarSynchronizer.reload(
                hosts.hasReadCalendarPermission(),
                { start, end ->
                    CalendarProvider(state.platformContext).fetchDeviceAppointments(start, end)
                },
                hiddenDeviceIdsForReload,
                state.calendarRegistry,
                state.scheduleOverlayRegistry,
            )
        }
        // Incrementing scheduleRegistryRevision re-triggers the auto-open effect below, which is
        // keyed on it.
        state.deviceCalendarBusy = reload.visibleAppointments
        state.deviceCalendarLoadDone = true
        state.scheduleRegistryRevision++
    }
    LaunchedEffect(
        focusQuoteId,
        client?.id,
        focusEntryId,
        state.focusQuoteScheduledForToday,
        state.schedulingWorkDays,
        dataRevision,
        state.deviceCalendarLoadDone,
        state.deviceCalendarBusyForScheduling,
        state.hiddenDeviceCalendarEventRevision,
        state.scheduleRegistryRevision,
    ) {
        // didAutoOpenFromQuote limits the auto-open to once per state instance.
        if (focusQuoteId != null && client != null && !state.didAutoOpenFromQuote) {
            // Returns without setting the flag, so the effect runs again once the load is done and
            // picks the date using device busy times.
            if (!state.deviceCalendarLoadDone) return@LaunchedEffect
            val openDate = ScheduleScreenCoordinator.autoOpenDateForQuoteFocus(
                state.today,
                state.focusQuoteScheduledForToday,
                state.focusQuote,
                state.schedulingWorkDays,
                state.calendarRegistry,
                state.deviceCalendarBusyForScheduling,
                state.schedulingUnavailableDates,
            )
            // Shows the month containing openDate and drops any earlier grid focus, so the view
            // matches the new selection.
            state.viewDate = OpsDates.firstOfMonth(openDate)
            state.scheduleMonthGridFocusDate = null
            state.selectedDate = openDate
            state.didAutoOpenFromQuote = true
        }
    }
}
