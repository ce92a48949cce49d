/*
 * Turns a waiting-quote row into a no-argument callback that passes the row's client id to
 * onOpenClient.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.OverviewHubEngine

private class OpenDetailClient(
  private val onOpenClient: (String) -> Unit,
  private val row: OverviewHubEngine.WaitingQuote,
) : () -> Unit {
  override fun invoke() {
    onOpenClient(row.clientId)
  }
}
