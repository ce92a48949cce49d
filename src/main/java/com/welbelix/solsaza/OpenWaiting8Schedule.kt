/*
 * Callback giving onOpenSchedule the waiting quote's client id and then the nested quote's id, in
 * that order, when it runs.
 */
package com.welbelix.solsaza

import com.solsaza.logic.OverviewHubEngine

private class OpenWaiting8Schedule(
    private val onOpenSchedule: (String, String) -> Unit,
    private val quote: OverviewHubEngine.WaitingQuote
) : () -> Unit {
    override fun invoke() {
        onOpenSchedule(quote.clientId, quote.quote.quoteId)
    }
}
