/*
 * Quote inputs; the tax rate defaults to 0.0825 and the discount to zero.
 */
package com.solsaza.logic

import com.solsaza.logic.model.Money

data class QuoteHeader(
    val clientName: String,
    val quoteDate: String,
    val taxRate: Double = 0.0825,
    val discount: Money = Money.zero(),
)
