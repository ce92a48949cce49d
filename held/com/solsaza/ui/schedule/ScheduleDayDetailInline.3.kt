/*
 * Each helper pair wraps one Compose state holder supplied by the caller, returning its current
 * value or assigning a new one without validation or transformation. The helpers keep no state of
 * their own, and the caller owns every holder. Writes go through Compose snapshot state, so
 * composables that read a holder can recompose.
 */
package com.solsaza.ui.schedule

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Read and write helpers for the Compose state cells used by the day detail inline lambdas.

private fun readPendingUnschedule(pendingInAppBookingUnschedule: MutableState<PendingInlineInAppUnschedule?>) =
    pendingInAppBookingUnschedule.value

/**
 * Passing null clears the pending unschedule.
 */
private fun writePendingUnschedule(pendingInAppBookingUnschedule: MutableState<PendingInlineInAppUnschedule?>, unschedule: PendingInlineInAppUnschedule?) {
    pendingInAppBookingUnschedule.value = unschedule
}

private fun readJobDurationMinutes(jobDurationMinutes: MutableState<Int>) =
    jobDurationMinutes.value

/**
 * Minutes are stored as given, so zero or negative values are not rejected here, and the trip and
 * buffer writers behave the same way.
 */
private fun writeJobDurationMinutes(jobDurationMinutes: MutableState<Int>, minutes: Int) {
    jobDurationMinutes.value = minutes
}

private fun readTripMinutes(tripMinutes: MutableState<Int>) =
    tripMinutes.value

private fun writeTripMinutes(tripMinutes: MutableState<Int>, minutes: Int) {
    tripMinutes.value = minutes
}

private fun readBufferMinutes(bufferMinutes: MutableState<Int>) =
    bufferMinutes.value

private fun writeBufferMinutes(bufferMinutes: MutableState<Int>, minutes: Int) {
    bufferMinutes.value = minutes
}

private fun readSuggestionIndex(suggestionIndex: MutableIntState) =
    suggestionIndex.intValue

/**
 * The index is not checked against any suggestion list, so readers get whatever was last written.
 */
private fun writeSuggestionIndex(suggestionIndex: MutableIntState, index: Int) {
    suggestionIndex.intValue = index
}

private fun readRecurrenceRule(recurrenceRule: MutableState<String?>) =
    recurrenceRule.value

/**
 * Null stores no rule, and a non-null rule string is neither parsed nor validated here.
 */
private fun writeRecurrenceRule(recurrenceRule: MutableState<String?>, rule: String?) {
    recurrenceRule.value = rule
}

private fun readShowCustomRecurrenceDialog(showCustomRecurrenceDialog: MutableState<Boolean>) =
    showCustomRecurrenceDialog.value

private fun writeShowCustomRecurrenceDialog(showCustomRecurrenceDialog: MutableState<Boolean>, dialog: Boolean) {
    showCustomRecurrenceDialog.value = dialog
}

private fun readShowJobDurationControls(showJobDurationControls: MutableState<Boolean>) =
    showJobDurationControls.value

/**
 * Only this visibility flag changes, and the duration values themselves are left alone.
 */
private fun writeShowJobDurationControls(showJobDurationControls: MutableState<Boolean>, controls: Boolean) {
    showJobDurationControls.value = controls
}
