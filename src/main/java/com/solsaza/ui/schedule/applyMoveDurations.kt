/*
 * Copies the move's job, trip and buffer minutes into the shared duration states while a calendar
 * move is active, and leaves them untouched otherwise.
 */
package com.solsaza.ui.schedule

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.applyMoveDurations(
    calendarMoveActive: Boolean,
    moveJobDurationMinutes: Int,
    moveTripMinutes: Int,
    moveBufferMinutes: Int,
    jobDurationMinutesState: MutableState<Int>,
    tripMinutesState: MutableState<Int>,
    bufferMinutesState: MutableState<Int>,
) {
    // All three states are written together or none are.
    if (calendarMoveActive) {
        jobDurationMinutesState.value = moveJobDurationMinutes
        tripMinutesState.value = moveTripMinutes
        bufferMinutesState.value = moveBufferMinutes
    }
}
