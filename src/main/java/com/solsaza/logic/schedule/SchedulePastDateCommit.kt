package com.solsaza.logic.schedule

import com.solsaza.logic.ScheduleSuggestionEngine
import kotlinx.datetime.LocalDate

/** Pending commit for a move or booking that targets a past calendar date. */
sealed class SchedulePastDateCommit {
    /**
     * Carries a ScheduleMoveSession's fields plus slotIndex into slots; keeping the list ties the
     * index to the suggestions it was chosen from.
     */
    data class MoveJob(
        val pick: ScheduleMovePick,
        val targetDay: LocalDate,
        val slotIndex: Int,
        val slots: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
    ) : SchedulePastDateCommit()

    /**
     * Quote booking; BookLeadVisit has the same fields without quoteId.
     */
    data class BookQuoteJob(
        val clientId: String,
        val quoteId: String,
        val scheduledDate: LocalDate,
        val startMillis: Long,
        val durationMinutes: Int,
        val rrule: String?,
    ) : SchedulePastDateCommit()

    /** Lead booking with [scheduledDate] before today (no quote row). */
    data class BookLeadVisit(
        val clientId: String,
        val scheduledDate: LocalDate,
        val startMillis: Long,
        val durationMinutes: Int,
        val rrule: String?,
    ) : SchedulePastDateCommit()
}
