package com.solsaza.ui.schedule

/** In-app unschedule waiting to be carried out. */
internal sealed class PendingInlineInAppUnschedule {
    data class LeadVisit(val clientId: String) : PendingInlineInAppUnschedule()
    /**
     * A quote job needs both its client id and quote id.
     */
    data class QuoteJob(val clientId: String, val quoteId: String) : PendingInlineInAppUnschedule()
}
