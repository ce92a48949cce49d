/*
 * Zeroes the shared suggestion index whenever neither the calendar move picker nor the booking
 * banner picker is in use.
 */
package com.solsaza.ui.schedule

import androidx.compose.runtime.MutableIntState

private fun resetSuggestionIndexIfUnused(
    usingCalendarMoveSlotPicker: Boolean,
    usingBookingBannerSlotPicker: Boolean,
    suggestionIndex: MutableIntState,
) {
    if (!usingCalendarMoveSlotPicker && !usingBookingBannerSlotPicker) {
        suggestionIndex.intValue = 0
    }
}
