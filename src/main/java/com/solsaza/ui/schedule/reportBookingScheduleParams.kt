/*
 * Reads the job duration, trip and buffer minute states when called and passes them, in that
 * order, to the booking schedule callback while the booking banner is active.
 */
package com.solsaza.ui.schedule

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.reportBookingScheduleParams(
    bookingBannerActive: Boolean,
    onBookingScheduleParamsChange: (Int, Int, Int) -> Unit,
    jobDurationMinutesState: MutableState<Int>,
    tripMinutesState: MutableState<Int>,
    bufferMinutesState: MutableState<Int>,
) {
    if (bookingBannerActive) {
        onBookingScheduleParamsChange(
            jobDurationMinutesState.value,
            tripMinutesState.value,
            bufferMinutesState.value,
        )
    }
}
