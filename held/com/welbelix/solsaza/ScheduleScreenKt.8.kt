package com.welbelix.solsaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.InAppScheduleLines
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.logic.TimeUnit
import com.solsaza.logic.billing.Quote
import com.solsaza.platform.android.calendar.CalendarInsertIntent
import java.time.LocalDate

// This excerpt of the schedule screen file holds helper callbacks for the day detail view:
// unit changes for job, trip and buffer durations, recurrence toggles and presets, suggestion
// cycling, and the handlers that schedule, move or remove quotes, leads and appointments.
// Members used here but declared elsewhere in the file:
//   private fun quoteCalendarRequest(client: BusinessClient, quote: Quote, startMillis: Long, durationMinutes: Int, recurrenceRule: String?): NewAppointmentRequest
//   private fun jobDurationMinutes(state: MutableState<Int>): Int
//   private fun setJobDurationMinutes(state: MutableState<Int>, minutes: Int)
//   private fun setTripMinutes(state: MutableState<Int>, minutes: Int)
//   private fun setBufferMinutes(state: MutableState<Int>, minutes: Int)
//   fun suggestionIndex(state: MutableIntState): Int
//   fun setSuggestionIndex(state: MutableIntState, index: Int)
//   private fun recurrenceRule(state: MutableState<String>): String
//   private fun setRecurrenceRule(state: MutableState<String>, rule: String)
//   private fun setShowCustomRecurrenceDialog(state: MutableState<Boolean>, show: Boolean)

private fun onJobDurationUnitSelected(
    jdAmount: Int,
    jdUnit: TimeUnit,
    jobDurationMinutesState: MutableState<Int>,
    newUnit: TimeUnit
) {
    val baseMinutes = jdUnit.minutes * jdAmount
    // Integer division drops any remainder, so converting can shorten the job: if the new unit is
    // 60 minutes, 90 minutes become 1 and then 60. At least one unit is kept.
    val newDisplay = (baseMinutes / newUnit.minutes).coerceAtLeast(1)
    // A job always stays between 1 minute and one day (1440 minutes).
    val newMinutes = (newDisplay * newUnit.minutes).coerceIn(1, 24 * 60)
    setJobDurationMinutes(jobDurationMinutesState, newMinutes)
}

private fun onTripDurationUnitSelected(
    trAmount: Int,
    trUnit: TimeUnit,
    tripMinutesState: MutableState<Int>,
    newUnit: TimeUnit
) {
    val baseMinutes = trUnit.minutes * trAmount
    // Unlike job duration, trip time may drop to 0. It is capped at 8 hours (480 minutes).
    val newDisplay = (baseMinutes / newUnit.minutes).coerceAtLeast(0)
    val newMinutes = (newDisplay * newUnit.minutes).coerceIn(0, 8 * 60)
    setTripMinutes(tripMinutesState, newMinutes)
}

private fun onBufferDurationUnitSelected(
    bufAmount: Int,
    bufUnit: TimeUnit,
    bufferMinutesState: MutableState<Int>,
    newUnit: TimeUnit
) {
    val baseMinutes = bufUnit.minutes * bufAmount
    // Buffer follows the trip rules: remainder dropped, 0 allowed, 480-minute cap.
    val newDisplay = (baseMinutes / newUnit.minutes).coerceAtLeast(0)
    val newMinutes = (newDisplay * newUnit.minutes).coerceIn(0, 8 * 60)
    setBufferMinutes(bufferMinutesState, newMinutes)
}

private fun setExpandedRecurrence(expandedRecurrenceState: MutableState<Boolean>, value: Boolean) {
    expandedRecurrenceState.value = value
}
private fun isExpandedRecurrence(expandedRecurrenceState: MutableState<Boolean>): Boolean =
    expandedRecurrenceState.value

// Picking "CUSTOM" opens the custom rule dialog instead of setting a rule.
private fun onRecurrencePresetPicked(
    rrule: String,
    expandedRecurrenceState: MutableState<Boolean>,
    showCustomRecurrenceDialogState: MutableState<Boolean>,
    recurrenceRuleState: MutableState<String>
) {
    // The preset menu collapses on every pick, including CUSTOM.
    setExpandedRecurrence(expandedRecurrenceState, false)
    if (rrule == "CUSTOM") {
        setShowCustomRecurrenceDialog(showCustomRecurrenceDialogState, true)
    } else {
        setRecurrenceRule(recurrenceRuleState, rrule)
    }
}

private fun customRrule(customRruleState: MutableState<String>): String = customRruleState.value
private fun setCustomRrule(customRruleState: MutableState<String>, rule: String) { customRruleState.value = rule }

private fun onNextSuggestion(suggestions: List<*>, suggestionIndexState: MutableIntState) {
    // Wraps to 0 after the last suggestion. Suggestions must not be empty, because a size of 0
    // throws ArithmeticException.
    setSuggestionIndex(suggestionIndexState, (suggestionIndex(suggestionIndexState) + 1) % suggestions.size)
}

// Shared by both quote row callbacks that pick a quote to schedule.
private fun onQuoteRowScheduleChange(onScheduleQuoteChange: (String) -> Unit, q: Quote) {
    onScheduleQuoteChange(q.quoteId)
}

// Books the current suggestion for the selected quote.
private fun onScheduleSuggestionWithQuote(
    currentSuggestion: ScheduleSuggestionEngine.ScheduleSuggestion?,
    qid: String?,
    onSchedule: (LocalDate, String, Long, Int, String) -> Boolean,
    onDoneBooking: () -> Unit,
    jobDurationMinutesState: MutableState<Int>,
    recurrenceRuleState: MutableState<String>
) {
    if (currentSuggestion != null) {
        val sug = currentSuggestion
        // The day string must be ISO yyyy-MM-dd, or parse throws DateTimeParseException.
        val scheduledDate = java.time.LocalDate.parse(sug.dayDateString)
        val q = qid
        // Without a selected quote the suggestion is ignored and nothing is booked.
        if (q != null) {
            val isSuccess = onSchedule(scheduledDate, q, sug.startEpochMillis, jobDurationMinutes(jobDurationMinutesState), recurrenceRule(recurrenceRuleState))
            // Booking only finishes when the schedule callback reports success.
            if (isSuccess) {
                onDoneBooking()
            }
        }
    }
}
private fun onScheduleLeadSuggestion(
    currentSuggestion: ScheduleSuggestionEngine.ScheduleSuggestion?,
    onScheduleLeadVisit: (LocalDate, Long, Int, String) -> Boolean,
    onDoneBooking: () -> Unit,
    jobDurationMinutesState: MutableState<Int>,
    recurrenceRuleState: MutableState<String>
) {
    if (currentSuggestion != null) {
        val sug = currentSuggestion
        val scheduledDate = java.time.LocalDate.parse(sug.dayDateString)
        val isSuccess = onScheduleLeadVisit(scheduledDate, sug.startEpochMillis, jobDurationMinutes(jobDurationMinutesState), recurrenceRule(recurrenceRuleState))
        if (isSuccess) {
            onDoneBooking()
        }
    }
}

private fun onRequestMoveQuote(onRequestScheduleMoveQuote: (String, String) -> Unit, row: InAppScheduleLines.InAppQuoteJobRow) {
    onRequestScheduleMoveQuote(row.clientId, row.quoteId)
}

private fun onAddQuoteToCalendar(
    row: InAppScheduleLines.InAppQuoteJobRow,
    context: Context,
    rowClient: BusinessClient,
    rowQuote: Quote,
    rowStartMillis: Long
) {
    // A stored duration is passed on unclamped. Only the profile default is forced into 1..1440.
    val duration = row.scheduledDurationMinutes ?: ProfileManager.profile.defaultJobDurationMinutes.coerceIn(1, 24 * 60)
    val launched = CalendarInsertIntent.launch(context, quoteCalendarRequest(rowClient, rowQuote, rowStartMillis, duration, rowQuote.scheduleRecurrenceRule))
    // A false result means no app took the insert intent. The saved job is left unchanged and only
    // the user is told.
    if (!launched) {
        Toast.makeText(
            context,
            "No calendar app is available to add this event. Your job is still saved in N78-Ops.",
            Toast.LENGTH_LONG
        ).show()
    }
}

private fun onRequestMoveLead(onRequestScheduleMoveLead: (String) -> Unit, row: InAppScheduleLines.InAppLeadVisitRow) {
    onRequestScheduleMoveLead(row.clientId)
}

private fun onRequestRemoveAppointment(
    requestRemove: (Pair<java.time.LocalDate, com.solsaza.logic.Appointment>) -> Unit,
    currentHighlightDate: java.time.LocalDate,
    a: com.solsaza.logic.Appointment
) {
    // The removal is keyed to the highlighted day, not to a date read from the appointment.
    requestRemove(currentHighlightDate to a)
}
