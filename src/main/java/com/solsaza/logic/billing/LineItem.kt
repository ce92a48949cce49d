/*
 * Serializable invoice line item whose subtotal and total cost are recomputed on every read from
 * unit price or unit cost times quantity.
 */
package com.solsaza.logic.billing

import com.solsaza.logic.model.Money
import kotlinx.serialization.Serializable

@Serializable
data class LineItem(
    val description: String,
    val quantity: Double,
    val unitPrice: Money,
    val isTaxable: Boolean = true,
    val unitCost: Money = Money.zero(),
) {
    val subtotal: Money
        get() = unitPrice * quantity
    /**
     * Zero when no unit cost was given, since it defaults to zero.
     */
    val totalCost: Money
        get() = unitCost * quantity

    /** Trims the description and caps it at 500 characters. */
    fun normalized(): LineItem =
        copy(
            description = description.trim().take(500),
        )
}
