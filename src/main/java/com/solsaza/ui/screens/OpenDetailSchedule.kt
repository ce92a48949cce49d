/*
 * Passes the row's client id and then its quote's quoteId, in that order, to the open-schedule
 * callback.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.OverviewHubEngine

private class OpenDetailSchedule(
  private val onOpenSchedule: (String, String) -> Unit,
  private val row: OverviewHubEngine.WaitingQuote,
) : () -> Unit {
  override fun invoke() {
    onOpenSchedule(row.clientId, row.quote.quoteId)
  }
}
