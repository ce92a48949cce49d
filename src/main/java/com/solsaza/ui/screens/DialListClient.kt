/*
 * Resolves the row's clientId through clientById against the given client list and dials that
 * client's contact, doing nothing when the lookup yields null or the contact is blank.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.OverviewHubEngine
import com.solsaza.ui.PlatformEnvironment
import com.welbelix.solsaza.clientById

private class DialListClient(
  private val row: OverviewHubEngine.WaitingQuote,
  private val clients: List<BusinessClient>,
  private val env: PlatformEnvironment,
) : () -> Unit {
  override fun invoke() {
    clientById(clients, row.clientId)?.contact?.takeIf { it.isNotBlank() }?.let(
      env::dialPhoneNumber
    )
  }
}
