/*
 * Wraps the chase-payment action for one waiting-quote row as a no-argument callback that passes
 * the row's quote and the client, and does nothing when the client is null.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.OverviewHubEngine
import com.solsaza.logic.billing.Quote

internal class ChaseArPaymentForRow(
  private val chaseClient: BusinessClient?,
  private val onChaseArPayment: (Quote, BusinessClient) -> Unit,
  private val row: OverviewHubEngine.WaitingQuote,
) : () -> Unit {
  override fun invoke() {
    val c = chaseClient
    if (c != null) onChaseArPayment(row.quote, c)
  }
}
