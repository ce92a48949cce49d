/*
 * Turns a scheduled job into a no-argument callback that passes the job's client id to
 * onOpenClient.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.OverviewHubEngine

private class OpenJobClient(
  private val onOpenClient: (String) -> Unit,
  private val job: OverviewHubEngine.ScheduledJobToday,
) : () -> Unit {
  override fun invoke() {
    onOpenClient(job.clientId)
  }
}
