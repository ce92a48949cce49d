package com.solsaza.logic.schedule

import com.solsaza.logic.ScheduleSuggestionEngine
import kotlinx.datetime.LocalDate

/**
 * In-memory planner state for one [ScheduleMovePick]: the target day and its suggested slots.
 */
data class ScheduleMoveSession(
    val pick: ScheduleMovePick,
    val targetDay: LocalDate,
    val slots: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
)
