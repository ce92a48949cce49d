/*
 * Callback that passes the scheduled job's client id to onOpenClient whenever it is invoked.
 */
package com.welbelix.solsaza

import com.solsaza.logic.OverviewHubEngine

private class OpenJobClient(
    private val onOpenClient: (String) -> Unit,
    private val job: OverviewHubEngine.ScheduledJobToday
) : () -> Unit {
    override fun invoke() {
        onOpenClient(job.clientId)
    }
}
