/*
 * Serializable catalog entry for a priced item. When decoded, omitted fields take the defaults
 * shown: Money.zero() unit cost, taxable, and category "Service".
 */
package com.solsaza.logic

import com.solsaza.logic.model.Money
import kotlinx.serialization.Serializable

@Serializable
data class ItemCatalogItem(
    val id: String,
    val name: String,
    val description: String = "",
    val basePrice: Money,
    val unitCost: Money = Money.zero(),
    val isTaxable: Boolean = true,
    val category: String = "Service"
)
