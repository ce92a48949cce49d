/*
 * Forwards each formatting call unchanged to com.solsaza.logic.MoneyFormat, letting UI code format
 * Money or Double amounts from this package.
 */
package com.welbelix.solsaza.ui

import com.solsaza.logic.model.Money

object MoneyFormat {
    fun format(amount: Money): String = com.solsaza.logic.MoneyFormat.format(amount)

    fun formatUsd(amount: Money): String = com.solsaza.logic.MoneyFormat.formatUsd(amount)

    fun formatUsd(amount: Double): String = com.solsaza.logic.MoneyFormat.formatUsd(amount)
}
