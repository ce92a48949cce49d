/*
 * Wraps the suggestion index back to 0 once it reaches the list size, so index 3 with three
 * suggestions becomes 0.
 */
package com.welbelix.solsaza

import androidx.compose.runtime.MutableIntState

import com.solsaza.logic.ScheduleSuggestionEngine

private suspend fun clampSuggestionIndex(
    suggestions: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
    suggestionIndex: MutableIntState,
) {
    if (suggestionIndex.intValue >= suggestions.size) {
        suggestionIndex.intValue = 0
    }
}
