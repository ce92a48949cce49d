package com.solsaza.network

import kotlinx.serialization.Serializable

/** Serializable payload for uploading a quote's HTML document. */
@Serializable
data class QuotingDocumentUpload(
    val documentKind: String,
    val quoteId: String,
    val documentNumber: String? = null,
    val clientName: String,
    val recipientEmail: String,
    val html: String,
    val expiresInDays: Int = 90,
    val logoImageBase64: String? = null,
    val logoMimeType: String? = null
)
