/*
 * Removes a picked lead visit or quote job from the schedule, finishes a client-day booking, and
 * supplies the snackbar host and top bar composables for the calendar screen. Unscheduling looks
 * the pick up in ClientManager.allClients and reports each affected day through callbacks. It then
 * clears the shared move state and shows a snackbar. Booking completion runs its reset and
 * navigation steps at once, or stores them in the pending calendar handoff.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.solsaza.logic.ClientManager
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.showSolsaZaSnackbar
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * If the client, the lead flag, the quote or a usable day is missing, this returns early. The
 * pick, session and slot index then stay set, and no snackbar shows.
 */
private fun performUnscheduleFromMovePick(
    pick: ScheduleMovePick,
    selectedDate: MutableState<LocalDate?>,
    scheduleMoveSession: MutableState<ScheduleMoveSession?>,
    onLeadVisitScheduleClearedOnDay: (LocalDate, String) -> Unit,
    onQuoteScheduleClearedOnDay: (LocalDate, String) -> Unit,
    onScheduled: () -> Unit,
    scheduleMovePick: MutableState<ScheduleMovePick?>,
    scheduleMoveSlotIndex: MutableIntState,
    snackbarHostState: SnackbarHostState,
    snackbarScope: CoroutineScope
) {
    when (pick) {
        is ScheduleMovePick.LeadVisit -> {
            val client = ClientManager.allClients.find { it.id == pick.clientId } ?: return
            if (!client.isLead) return
            // Prefer the stored visit day; fall back to the day selected in the calendar.
            val stored = JobScheduleRules.storedScheduledDateKeyOrNull(client.leadVisitDate)
            // A stored key that fails LocalDate.parse is treated as absent, so the selected
            // calendar day is used.
            val day = stored?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                ?: selectedDate.value
                ?: return
            onLeadVisitScheduleClearedOnDay(day, pick.clientId)
        }
        is ScheduleMovePick.QuoteJob -> {
            val client = ClientManager.allClients.find { it.id == pick.clientId } ?: return
            val quote = client.quotes.find { it.quoteId == pick.quoteId } ?: return
            val anchorStored = JobScheduleRules.storedScheduledDateKeyOrNull(quote.scheduledDate)
            val anchorDay = anchorStored?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            val fromSelectedDate = selectedDate.value
            val fromMoveSession = scheduleMoveSession.value?.targetDay
            // Every day that may still show the quote gets notified once.
            val clearDays = listOfNotNull(
                anchorDay,
                fromSelectedDate,
                fromMoveSession
            ).distinct()
            // The stored date is cleared first, and the undo record is taken only after that call.
            ClientManager.clearQuoteScheduledDate(pick.clientId, pick.quoteId)
            QuoteScheduleUndoHandoff.recordQuoteScheduleAfterPersistence(pick.clientId, pick.quoteId)
            // For example, if the stored day equals the selected day and there is no move session,
            // distinct leaves one entry, so the callback runs once.
            for (day in clearDays) {
                onQuoteScheduleClearedOnDay(day, pick.quoteId)
            }
        }
    }
    // This reset applies to both pick kinds, so no move selection stays active and the slot index
    // returns to zero.
    scheduleMovePick.value = null
    scheduleMoveSession.value = null
    scheduleMoveSlotIndex.intValue = 0
    onScheduled()
    // Showing the snackbar suspends, so it is launched on the given scope and this function does
    // not wait for it.
    snackbarScope.launch {
        snackbarHostState.showSolsaZaSnackbar("Removed from schedule")
    }
}

private fun completeClientDayBookingAfterPersist(
    pendingCalendarHandoff: MutableState<PendingCalendarHandoff?>,
    scheduleMonthGridFocusDate: MutableState<LocalDate?>,
    selectedDate: MutableState<LocalDate?>,
    onScheduled: () -> Unit,
    onNavigateToDashboardSchedule: () -> Unit
) {
    // Both branches run the same four steps in the same order; only when they run differs.
    val handoff = pendingCalendarHandoff.value
    if (handoff != null) {
        // Defer the finishing steps until the pending calendar handoff is done.
        pendingCalendarHandoff.value = handoff.copy({
            scheduleMonthGridFocusDate.value = null
            selectedDate.value = null
            onScheduled()
            onNavigateToDashboardSchedule()
        })
    } else {
        scheduleMonthGridFocusDate.value = null
        selectedDate.value = null
        onScheduled()
        onNavigateToDashboardSchedule()
    }
}

@Composable
private fun ScheduleSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

/**
 * Puts the shared top bar, titled "Calendar", in a top-start Column and passes the dashboard and
 * back callbacks in that order.
 */
@Composable
private fun ScheduleTopBar(
    onReturnToDashboard: () -> Unit,
    onBack: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        StandardPageTopBar(
            "Calendar",
            onReturnToDashboard,
            onBack
        )
    }
}
