package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import com.solsaza.logic.BusinessClient
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.schedule.ScheduleCalendarHandoffDialog
import com.solsaza.ui.schedule.ScheduleScreenMainContent
import com.solsaza.ui.schedule.ScheduleScreenScaffoldDialogs
import com.solsaza.ui.schedule.rememberDerivedScheduleData
import com.solsaza.ui.schedule.rememberScheduleScreenState

/**
 * The calendar screen used for scheduling.
 * Coordinates state, derived data, dialogs and back handling for the scheduling feature.
 *
 * @param client Optional business context.
 * @param focusQuoteId Optional quote ID to focus on (Booking Mode).
 * @param onReturnToDashboard Callback to return to the dashboard.
 */
@Composable
fun ScheduleScreen(
    client: BusinessClient? = null,
    focusQuoteId: String? = null,
    focusEntryId: Long = 0L,
    dataRevision: Int = 0,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onScheduled: () -> Unit = {},
    onExitBookingMode: () -> Unit = {},
    onNavigateToDashboardSchedule: () -> Unit = {}
) {
    // 1. Initialize state and side-effects
    val state = rememberScheduleScreenState(
        client = client,
        focusQuoteId = focusQuoteId,
        focusEntryId = focusEntryId,
        dataRevision = dataRevision,
        onScheduled = onScheduled,
        onNavigateToDashboardSchedule = onNavigateToDashboardSchedule,
        onExitBookingMode = onExitBookingMode
    )

    // 2. Calculate derived data
    val derived = state.rememberDerivedScheduleData()

    val hosts = LocalScheduleScreenHosts.current

    // 3. Build UI
    Scaffold(
        topBar = {
            Column {
                StandardPageTopBar("Calendar", onReturnToDashboard, onBack)
            }
        },
        snackbarHost = { SnackbarHost(state.snackbarHostState) }
    ) { padding ->
        ScheduleScreenScaffoldDialogs(state)
        ScheduleScreenMainContent(state = state, derived = derived, contentPadding = padding)
    }

    // 4. Handle calendar interception (modal)
    state.pendingCalendarHandoff?.let { pending ->
        ScheduleCalendarHandoffDialog(
            handoff = pending,
            onAddToCalendar = {
                state.pendingCalendarHandoff = null
                pending.onDone()
            },
            onDismiss = {
                state.pendingCalendarHandoff = null
                pending.onDone()
            }
        )
    }

    // 5. System Back Handling
    // Back leaves the schedule move mode or the selected day first.
    hosts.systemBackHandler(state.selectedDate != null || state.calendarScheduleMoveActive) {
        // Move mode is checked first, so when both are active one Back press ends only move mode
        // and the selected day stays until the next press.
        if (state.calendarScheduleMoveActive) {
            state.booking.clearScheduleMoveMode()
        } else {
            // Grid focus is cleared together with the selected day so that no day stays focused
            // once the day view closes.
            state.scheduleMonthGridFocusDate = null
            state.selectedDate = null
        }
    }

    // Otherwise, in booking mode, back exits booking mode.
    hosts.systemBackHandler(
        client != null && focusQuoteId != null && !state.scheduleBrowseOnly &&
            state.selectedDate == null && !state.calendarScheduleMoveActive
    ) {
        // This condition requires that the handler above is disabled, so at most one of the two is
        // enabled and their order does not matter. Outside booking mode, or while browsing only,
        // with no day selected and no move active, neither is enabled.
        onExitBookingMode()
    }
}
