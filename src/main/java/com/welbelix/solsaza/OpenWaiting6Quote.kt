/*
 * When invoked, calls onOpenQuote with the waiting quote's client id followed by the id read from
 * its nested quote.
 */
package com.welbelix.solsaza

import com.solsaza.logic.OverviewHubEngine

private class OpenWaiting6Quote(
    private val onOpenQuote: (String, String) -> Unit,
    private val quote: OverviewHubEngine.WaitingQuote
) : () -> Unit {
    override fun invoke() {
        onOpenQuote(quote.clientId, quote.quote.quoteId)
    }
}
