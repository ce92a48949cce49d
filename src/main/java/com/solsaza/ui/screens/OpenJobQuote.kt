/*
 * Passes the scheduled job's client id and then its quoteId, in that order, to the open-quote
 * callback.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.OverviewHubEngine

private class OpenJobQuote(
  private val onOpenQuote: (String, String) -> Unit,
  private val job: OverviewHubEngine.ScheduledJobToday,
) : () -> Unit {
  override fun invoke() {
    onOpenQuote(job.clientId, job.quoteId)
  }
}
