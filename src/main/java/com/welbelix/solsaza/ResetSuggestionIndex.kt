/*
 * Moves the Compose-held suggestion index back to the first suggestion, whatever its current
 * value.
 */
package com.welbelix.solsaza

import androidx.compose.runtime.MutableIntState

private suspend fun resetSuggestionIndex(suggestionIndex: MutableIntState) {
    suggestionIndex.intValue = 0
}
