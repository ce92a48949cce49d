package com.solsaza.logic.schedule

/** Same semantics as [ScheduleCalendarHandoffRequests.quoteCalendarRequest] for a lead-based entry. */
data class ScheduleCalendarHandoffLead(
    val clientId: String,
    val startMillis: Long,
    val durationMinutes: Int,
    val recurrenceRule: String?,
)
