/*
 * Holds a viewable document's link, expiry and id as plain strings, serializable with
 * kotlinx.serialization.
 */
package com.solsaza.network

import kotlinx.serialization.Serializable

@Serializable
data class QuotingDocumentResponse(
    val viewUrl: String,
    val expiresAt: String,
    val documentId: String,
)
