/*
 * Pairs a month label with its revenue as Money.
 */
package com.solsaza.logic

import com.solsaza.logic.model.Money

data class MonthlyRevenue(
    val month: String,
    val amount: Money
)
