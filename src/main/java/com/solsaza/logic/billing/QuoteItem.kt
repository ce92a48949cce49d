package com.solsaza.logic.billing

import com.solsaza.logic.model.Money
import kotlinx.serialization.Serializable

/**
 * Une ligne du devis. Les champs texte et le prix sont éditables.
 */
@Serializable
data class QuoteItem(
    val id: Int,
    var itemNumber: String = "",
    var description: String = "",
    var price: Money = Money.zero()
)
