/*
 * Copies the booking's job, trip and buffer minutes into the three shared duration states, but
 * only while the booking banner is active; when it is inactive every state keeps its current
 * value.
 */
package com.solsaza.ui.schedule

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.applyBookingDurations(
    bookingBannerActive: Boolean,
    bookingJobDurationMinutes: Int,
    bookingTripMinutes: Int,
    bookingBufferMinutes: Int,
    jobDurationMinutesState: MutableState<Int>,
    tripMinutesState: MutableState<Int>,
    bufferMinutesState: MutableState<Int>,
) {
    if (bookingBannerActive) {
        jobDurationMinutesState.value = bookingJobDurationMinutes
        tripMinutesState.value = bookingTripMinutes
        bufferMinutesState.value = bookingBufferMinutes
    }
}
