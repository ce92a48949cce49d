/*
 * Callback that finds the waiting quote's client in the given list by id and dials its contact; a
 * null lookup result dials nothing.
 */
package com.welbelix.solsaza

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.OverviewHubEngine

private class DialWaiting4Client(
    private val quote: OverviewHubEngine.WaitingQuote,
    private val clients: List<BusinessClient>,
    private val dialer: AppDialer
) : () -> Unit {
    override fun invoke() {
        clientById(clients, quote.clientId)?.let { client ->
            dialer.dial(client.contact)
        }
    }
}
