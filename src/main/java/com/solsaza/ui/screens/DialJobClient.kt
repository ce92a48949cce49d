/*
 * Dials the given client's contact when invoked, doing nothing when the contact is blank so no
 * empty number reaches the dialer.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.BusinessClient
import com.solsaza.ui.PlatformEnvironment

private class DialJobClient(
  private val client: BusinessClient,
  private val env: PlatformEnvironment,
) : () -> Unit {
  override fun invoke() {
    client.contact.takeIf { it.isNotBlank() }?.let(env::dialPhoneNumber)
  }
}
