package com.solsaza.logic.billing

import kotlinx.serialization.Serializable

/**
 * Circular delivery zone given by a center coordinate and a radius in miles.
 */
@Serializable
data class DeliveryTaxZone(
    val id: String,
    val label: String,
    val centerLatitude: Double,
    val centerLongitude: Double,
    val radiusMiles: Double,
    val jurisdictionId: String,
    val sortOrder: Int = 0,
    val centerFromBusinessAddress: Boolean = false,
)
