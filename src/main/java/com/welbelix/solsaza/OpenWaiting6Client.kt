/*
 * Callback that hands the waiting quote's client id to onOpenClient each time it is invoked.
 */
package com.welbelix.solsaza

import com.solsaza.logic.OverviewHubEngine

private class OpenWaiting6Client(
    private val onOpenClient: (String) -> Unit,
    private val quote: OverviewHubEngine.WaitingQuote
) : () -> Unit {
    override fun invoke() {
        onOpenClient(quote.clientId)
    }
}
