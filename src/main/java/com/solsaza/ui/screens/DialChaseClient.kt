/*
 * Dials the chase client's contact only when a client is present and its contact is non-blank;
 * otherwise the callback does nothing.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.BusinessClient
import com.solsaza.ui.PlatformEnvironment

private class DialChaseClient(
  private val chaseClient: BusinessClient?,
  private val env: PlatformEnvironment,
) : () -> Unit {
  override fun invoke() {
    chaseClient?.contact?.takeIf { it.isNotBlank() }?.let { env.dialPhoneNumber(it) }
  }
}
