/*
 * Pushes the booking's recurrence rule string into the shared rule state while the booking banner
 * is active.
 */
package com.solsaza.ui.schedule

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.applyBookingRecurrenceRule(
    bookingBannerActive: Boolean,
    bookingRecurrenceRule: String,
    recurrenceRuleState: MutableState<String>,
) {
    // Writes only when the strings differ.
    if (bookingBannerActive && bookingRecurrenceRule != recurrenceRuleState.value) {
        recurrenceRuleState.value = bookingRecurrenceRule
    }
}
