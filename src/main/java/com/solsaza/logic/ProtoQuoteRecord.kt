package com.solsaza.logic

import kotlinx.serialization.Serializable

/**
 * Serializable quote record: id, owning client, status and total.
 */
@Serializable
data class ProtoQuoteRecord(
    val id: String,
    val clientId: String,
    val status: String,
    val total: Double,
)
