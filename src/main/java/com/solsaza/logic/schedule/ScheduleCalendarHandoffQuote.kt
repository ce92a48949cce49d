package com.solsaza.logic.schedule

/** Pure-Kotlin snapshot of intent to open the system calendar (same semantics as [ScheduleCalendarHandoffRequests.quoteCalendarRequest]). */
data class ScheduleCalendarHandoffQuote(
    val clientId: String,
    val quoteId: String,
    val startMillis: Long,
    val durationMinutes: Int,
    val recurrenceRule: String?,
)
