package com.solsaza.logic.schedule

/** Objetivo elegido para mover o reprogramar en agenda. */
sealed class ScheduleMovePick {
    data class LeadVisit(val clientId: String) : ScheduleMovePick()

    /**
     * A quote job needs both ids, while a lead visit needs only the client.
     */
    data class QuoteJob(
        val clientId: String,
        val quoteId: String,
    ) : ScheduleMovePick()
}
