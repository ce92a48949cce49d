/*
 * Passes the row's client id and then its quote's quoteId, in that order, to the open-quote
 * callback.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.OverviewHubEngine

private class OpenWaitingQuote(
  private val onOpenQuote: (String, String) -> Unit,
  private val row: OverviewHubEngine.WaitingQuote,
) : () -> Unit {
  override fun invoke() {
    onOpenQuote(row.clientId, row.quote.quoteId)
  }
}
