/*
 * Serializable payment entry; defaults let records with missing fields decode.
 */
package com.solsaza.logic

import kotlinx.serialization.Serializable

@Serializable
data class DocumentPaymentMethod(
    val label: String = "",
    val detail: String = "",
    val showOnDocuments: Boolean = true,
)
