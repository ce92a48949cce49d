package com.welbelix.solsaza

/** What the user picked to move on the schedule: a quote's job or a lead's visit. */
internal sealed class ScheduleMovePick {
    data class QuoteJob(val clientId: String, val quoteId: String) : ScheduleMovePick()
    /**
     * A lead visit is identified by clientId alone, with no separate id.
     */
    data class LeadVisit(val clientId: String) : ScheduleMovePick()
}
