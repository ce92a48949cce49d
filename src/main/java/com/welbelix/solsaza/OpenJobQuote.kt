/*
 * Callback that passes the scheduled job's client id, then its quote id, to onOpenQuote when
 * invoked.
 */
package com.welbelix.solsaza

import com.solsaza.logic.OverviewHubEngine

private class OpenJobQuote(
    private val onOpenQuote: (String, String) -> Unit,
    private val job: OverviewHubEngine.ScheduledJobToday
) : () -> Unit {
    override fun invoke() {
        onOpenQuote(job.clientId, job.quoteId)
    }
}
