/*
 * Derives quote money figures from a header and items: the subtotal sums item prices, tax applies
 * only to a positive subtotal minus discount, and the total is floored at zero.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.QuoteItem
import com.solsaza.logic.model.Money

class QuoteCalculator(
    private val header: QuoteHeader,
    private val items: List<QuoteItem>,
) {
    fun calculateSubtotal(): Money = items.fold(Money.zero()) { acc, item -> acc + item.price }

    fun calculateTax(): Money {
        val taxableAmount = calculateSubtotal() - header.discount
        return if (taxableAmount > Money.zero()) {
            taxableAmount.calculateTax(header.taxRate)
        } else {
            Money.zero()
        }
    }

    fun calculateTotal(): Money {
        // For example, with a subtotal of 100 and a discount of 120, tax is zero and the total of
        // -20 clamps to zero.
        val total = calculateSubtotal() - header.discount + calculateTax()
        return if (total > Money.zero()) total else Money.zero()
    }
}
