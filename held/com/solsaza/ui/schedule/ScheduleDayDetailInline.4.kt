package com.solsaza.ui.schedule

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solsaza.logic.Appointment
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.InAppScheduleLines
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.logic.TimeUnit
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.schedule.ScheduleCalendarHandoffRequests
import com.solsaza.logic.schedule.ScheduleMovePick
import com.solsaza.ui.screens.ScheduleScreenHosts
import kotlinx.datetime.LocalDate

// Converts the shown job duration to the new unit and stores it in minutes, kept within one day.
private fun onJobDurationUnitChange(
    jdAmount: Int,
    jdUnit: TimeUnit,
    jobDurationMinutes: MutableState<Int>,
    newUnit: TimeUnit,
) {
    // Integer division truncates, and at least one unit is kept. With an old unit of 1 minute and
    // a new unit of 60 minutes, 90 becomes 1, so 60 minutes are stored.
    val newDisplay = (jdUnit.minutes * jdAmount / newUnit.minutes).coerceAtLeast(1)
    // Stored minutes stay within 1..1440 whatever unit is chosen.
    jobDurationMinutes.value = (newUnit.minutes * newDisplay).coerceIn(1, 1440)
}

// Converts the shown trip time to the new unit and stores it in minutes, at most eight hours.
private fun onTripUnitChange(
    trAmount: Int,
    trUnit: TimeUnit,
    tripMinutes: MutableState<Int>,
    newUnit: TimeUnit,
) {
    // Zero is allowed here, unlike job duration, so a trip can be switched off.
    val newDisplay = (trUnit.minutes * trAmount / newUnit.minutes).coerceAtLeast(0)
    tripMinutes.value = (newUnit.minutes * newDisplay).coerceIn(0, 480)
}

// Converts the shown buffer time to the new unit and stores it in minutes, at most eight hours.
private fun onBufferUnitChange(
    bufAmount: Int,
    bufUnit: TimeUnit,
    bufferMinutes: MutableState<Int>,
    newUnit: TimeUnit,
) {
    // Zero is allowed, so no buffer at all is a valid result.
    val newDisplay = (bufUnit.minutes * bufAmount / newUnit.minutes).coerceAtLeast(0)
    bufferMinutes.value = (newUnit.minutes * newDisplay).coerceIn(0, 480)
}

// "CUSTOM" opens the custom recurrence dialog; any other rule is applied directly.
private fun onRecurrenceOptionPicked(
    rrule: String,
    moveCommittedPick: ScheduleMovePick?,
    onMoveCommittedRecurrenceChange: (String) -> Unit,
    expandedRecurrence: MutableState<Boolean>,
    showCustomRecurrenceDialog: MutableState<Boolean>,
    recurrenceRule: MutableState<String>,
) {
    // The menu closes in both branches, including before the custom dialog opens.
    expandedRecurrence.value = false
    if (rrule == "CUSTOM") {
        showCustomRecurrenceDialog.value = true
    } else {
        recurrenceRule.value = rrule
        // The rule is forwarded only while a move is committed. Otherwise it just stays in local
        // state.
        if (moveCommittedPick != null) {
            onMoveCommittedRecurrenceChange(rrule)
        }
    }
}

private fun onCustomRecurrenceConfirmed(
    moveCommittedPick: ScheduleMovePick?,
    onMoveCommittedRecurrenceChange: (String) -> Unit,
    recurrenceRule: MutableState<String>,
    showCustomRecurrenceDialog: MutableState<Boolean>,
    rule: String,
) {
    recurrenceRule.value = rule
    showCustomRecurrenceDialog.value = false
    if (moveCommittedPick != null) {
        onMoveCommittedRecurrenceChange(rule)
    }
}

// Cycles to the next suggestion, wrapping around at the end.
private fun onNextSuggestion(
    suggestions: List<*>,
    suggestionIndex: MutableIntState,
) {
    // Suggestions must be non-empty, because modulo by zero throws ArithmeticException.
    suggestionIndex.intValue = (suggestionIndex.intValue + 1) % suggestions.size
}

private fun onQuoteSelected(
    onScheduleQuoteChange: (String) -> Unit,
    q: Quote,
) {
    onScheduleQuoteChange(q.quoteId)
}

// Books the quote job at the current suggestion and finishes booking if it was saved.
private fun onBookQuoteJob(
    currentSuggestion: ScheduleSuggestionEngine.ScheduleSuggestion?,
    qid: String?,
    onSchedule: (LocalDate, String, Long, Int, String) -> Boolean,
    onDoneBooking: () -> Unit,
    jobDurationMinutes: MutableState<Int>,
    recurrenceRule: MutableState<String>,
) {
    // Without a current suggestion there is no start time, so nothing is booked.
    val sug = currentSuggestion ?: return
    // dayDateString must be an ISO date such as 2024-03-07, or parse throws.
    val scheduledDate = LocalDate.parse(sug.dayDateString)
    // A null qid skips onSchedule entirely, so nothing is booked and booking does not finish.
    if (qid != null &&
        onSchedule(scheduledDate, qid, sug.startEpochMillis, jobDurationMinutes.value, recurrenceRule.value)
    ) {
        onDoneBooking()
    }
}

// Books the lead visit at the current suggestion and finishes booking if it was saved.
private fun onBookLeadVisit(
    currentSuggestion: ScheduleSuggestionEngine.ScheduleSuggestion?,
    onScheduleLeadVisit: (LocalDate, Long, Int, String) -> Boolean,
    onDoneBooking: () -> Unit,
    jobDurationMinutes: MutableState<Int>,
    recurrenceRule: MutableState<String>,
) {
    val sug = currentSuggestion ?: return
    val scheduledDate = LocalDate.parse(sug.dayDateString)
    if (onScheduleLeadVisit(scheduledDate, sug.startEpochMillis, jobDurationMinutes.value, recurrenceRule.value)) {
        onDoneBooking()
    }
}

private fun onMoveQuoteRow(
    onRequestScheduleMoveQuote: (String, String) -> Unit,
    row: InAppScheduleLines.InAppQuoteJobRow,
) {
    onRequestScheduleMoveQuote(row.clientId, row.quoteId)
}

// Hands the scheduled job to an external calendar app; falls back to the profile's default duration.
private fun onAddQuoteRowToCalendar(
    row: InAppScheduleLines.InAppQuoteJobRow,
    hosts: ScheduleScreenHosts,
    rowClient: BusinessClient,
    rowQuote: Quote,
    rowStartMillis: Long,
) {
    // A stored duration wins. The profile default is clamped to the same 1..1440 range used for
    // job durations.
    val duration = row.scheduledDurationMinutes
        ?: ProfileManager.profile.defaultJobDurationMinutes.coerceIn(1, 1440)
    val launched = hosts.launchCalendarInsert(
        ScheduleCalendarHandoffRequests.quoteCalendarRequest(
            rowClient,
            rowQuote,
            rowStartMillis,
            duration,
            rowQuote.scheduleRecurrenceRule,
        ),
    )
    // A false result means no app took the insert. The job is already saved, so only a toast is
    // shown.
    if (!launched) {
        hosts.showToast("No calendar app is available to add this event. Your job is still saved in N78-Ops.")
    }
}

private fun onMoveLeadRow(
    onRequestScheduleMoveLead: (String) -> Unit,
    row: InAppScheduleLines.InAppLeadVisitRow,
) {
    onRequestScheduleMoveLead(row.clientId)
}

private fun onRemoveAppointment(
    requestRemove: (Pair<LocalDate, Appointment>) -> Unit,
    currentHighlightDate: LocalDate,
    a: Appointment,
) {
    // The highlighted day is paired with the appointment so removal knows which date it belongs
    // to.
    requestRemove(currentHighlightDate to a)
}
