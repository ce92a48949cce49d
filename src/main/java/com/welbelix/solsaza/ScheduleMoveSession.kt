/*
 * Groups a move pick, its target day and suggestion-engine slots into one file-private value.
 */
package com.welbelix.solsaza

import com.solsaza.logic.ScheduleSuggestionEngine
import java.time.LocalDate

private data class ScheduleMoveSession(
    val pick: ScheduleMovePick,
    val targetDay: LocalDate,
    val slots: List<ScheduleSuggestionEngine.ScheduleSuggestion>
)
