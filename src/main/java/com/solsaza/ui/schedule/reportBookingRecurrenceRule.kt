/*
 * Reports the current recurrence rule state to the booking callback, but only while the booking
 * banner is active.
 */
package com.solsaza.ui.schedule

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.reportBookingRecurrenceRule(
    bookingBannerActive: Boolean,
    onBookingRecurrenceChange: (String) -> Unit,
    recurrenceRuleState: MutableState<String>,
) {
    if (bookingBannerActive) {
        onBookingRecurrenceChange(recurrenceRuleState.value)
    }
}
