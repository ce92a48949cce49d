/*
 * Passes the scheduled job's client id and then its quoteId, in that order, to the open-schedule
 * callback.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.OverviewHubEngine

private class OpenJobSchedule(
  private val onOpenSchedule: (String, String) -> Unit,
  private val job: OverviewHubEngine.ScheduledJobToday,
) : () -> Unit {
  override fun invoke() {
    onOpenSchedule(job.clientId, job.quoteId)
  }
}
