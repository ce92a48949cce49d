package com.solsaza.ui.screens

import androidx.compose.runtime.MutableState
import com.solsaza.logic.InputFieldState

// Helpers that read and write the scheduling screen's mutable state holders (help sheet,
// work days, blocked date picker visibility, and work day start and end fields).

private fun readSchedulingHelpSheet(state: MutableState<Pair<String, String>?>): Pair<String, String>? =
    state.value

/**
 * Passing null clears the stored pair, and composables that read this state pick up the change
 * when they next recompose.
 */
private fun writeSchedulingHelpSheet(
    state: MutableState<Pair<String, String>?>,
    value: Pair<String, String>?,
) {
    state.value = value
}

private fun readWorkDays(state: MutableState<Set<Int>>): Set<Int> = state.value

/**
 * The whole set is replaced rather than changed in place, so the holder records a new value; a day
 * listed twice is kept once.
 */
private fun writeWorkDays(state: MutableState<Set<Int>>, value: Set<Int>) {
    state.value = value
}

private fun readShowBlockedDatePicker(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowBlockedDatePicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readWorkDayStartField(state: MutableState<InputFieldState>): InputFieldState = state.value

private fun writeWorkDayStartField(
    state: MutableState<InputFieldState>,
    value: InputFieldState,
) {
    state.value = value
}

private fun readWorkDayEndField(state: MutableState<InputFieldState>): InputFieldState = state.value

private fun writeWorkDayEndField(
    state: MutableState<InputFieldState>,
    value: InputFieldState,
) {
    state.value = value
}
