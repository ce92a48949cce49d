/*
 * Callback that passes the scheduled job's client id first and its quote id second to
 * onOpenSchedule when invoked.
 */
package com.welbelix.solsaza

import com.solsaza.logic.OverviewHubEngine

private class OpenJobSchedule(
    private val onOpenSchedule: (String, String) -> Unit,
    private val job: OverviewHubEngine.ScheduledJobToday
) : () -> Unit {
    override fun invoke() {
        onOpenSchedule(job.clientId, job.quoteId)
    }
}
