/*
 * Holds one quote line, with unit price and subtotal as preformatted display text.
 */
package com.solsaza.logic

data class SmartQuoteLineItem(
    val description: String,
    val quantity: Double,
    val unitPriceFormatted: String,
    val subtotalFormatted: String,
)
