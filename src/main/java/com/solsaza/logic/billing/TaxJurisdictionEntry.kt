/*
 * Serializable record of one jurisdiction: an id, a display label and a sales tax rate.
 */
package com.solsaza.logic.billing

import kotlinx.serialization.Serializable

@Serializable
data class TaxJurisdictionEntry(
    val id: String,
    val label: String,
    val salesTaxRate: Double,
)
