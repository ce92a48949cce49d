/*
 * Resets slot selections to zero once the suggestion list has shrunk past them. The move and
 * booking picker indices are reported through their callbacks, while the plain suggestion index is
 * written directly.
 */
package com.solsaza.ui.schedule

import androidx.compose.runtime.MutableIntState
import com.solsaza.logic.ScheduleSuggestionEngine

private fun clampSlotIndexes(
    usingCalendarMoveSlotPicker: Boolean,
    usingBookingBannerSlotPicker: Boolean,
    suggestions: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
    activeMoveSlotIndex: Int,
    onMoveSlotIndexChange: (Int) -> Unit,
    activeBookingSlotIndex: Int,
    onBookingSlotIndexChange: (Int) -> Unit,
    suggestionIndex: MutableIntState,
) {
    // This check applies only when neither picker is active, and it also runs on an empty list,
    // where it rewrites 0.
    if (!usingCalendarMoveSlotPicker && !usingBookingBannerSlotPicker && suggestionIndex.intValue >= suggestions.size) {
        suggestionIndex.intValue = 0
    }
    // With no suggestions the picker index is left unchanged.
    if (usingCalendarMoveSlotPicker && activeMoveSlotIndex >= suggestions.size && suggestions.isNotEmpty()) {
        onMoveSlotIndexChange(0)
    }
    if (usingBookingBannerSlotPicker && activeBookingSlotIndex >= suggestions.size && suggestions.isNotEmpty()) {
        onBookingSlotIndexChange(0)
    }
}
