/*
 * Builds the fixed starter content for a first quote: a single line item carrying the starter
 * description.
 */
package com.solsaza.logic.onboarding

import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.model.Money

/** Starter content for the first quote. */
object FirstQuoteSeed {

    const val STARTER_LINE_DESCRIPTION = "Service call"
    const val STARTER_LINE_QUANTITY = "1"

    /**
     * Returns a new one-element list on each call, with quantity 1.0 and price Money.zero().
     */
    fun starterLineItems(): List<LineItem> =
        listOf(
            LineItem(
                STARTER_LINE_DESCRIPTION,
                1.0,
                Money.zero(),
                true
            )
        )
}
