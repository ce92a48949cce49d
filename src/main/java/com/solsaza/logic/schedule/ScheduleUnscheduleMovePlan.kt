package com.solsaza.logic.schedule

import kotlinx.datetime.LocalDate

/**
 * Plan for moving a scheduled item back to unscheduled: which artifacts to clear.
 */
sealed class ScheduleUnscheduleMovePlan {
    /**
     * Artifacts may need clearing on several days.
     */
    data class QuoteJob(
        val clientId: String,
        val quoteId: String,
        val clearArtifactDays: Set<LocalDate>,
    ) : ScheduleUnscheduleMovePlan()

    data class LeadVisit(
        val clientId: String,
        val clearDay: LocalDate,
    ) : ScheduleUnscheduleMovePlan()

    /**
     * This plan carries no data and clears nothing.
     */
    data object Invalid : ScheduleUnscheduleMovePlan()
}
