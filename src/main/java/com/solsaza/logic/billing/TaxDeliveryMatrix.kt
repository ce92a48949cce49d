package com.solsaza.logic.billing

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so partial stored JSON still decodes.
 */
@Serializable
data class TaxDeliveryMatrix(
    /** When false, sales tax uses the fallback rate only. */
    val enabled: Boolean = false,
    val jurisdictions: List<TaxJurisdictionEntry> = emptyList(),
    val zones: List<DeliveryTaxZone> = emptyList(),
)
