package com.solsaza.logic.billing

import kotlinx.serialization.Serializable

/**
 * Global tax and discount rates.
 */
@Serializable
data class TaxConfiguration(
    val salesTaxRate: Double = 0.0825,
    val federalSaveRate: Double = 0.25,
    val seniorRate: Double = 0.10,
    val militaryRate: Double = 0.15,
    val responderRate: Double = 0.15,
    val pricesIncludeSalesTax: Boolean = false
)
