/*
 * A serializable record of one client photo, stored as Base64 text and optionally linked to a
 * quote.
 */
package com.solsaza.logic.export

import kotlinx.serialization.Serializable

@Serializable
data class JobPhotoBackupBlob(
    val clientId: String,
    val fileName: String,
    val linkedQuoteId: String? = null,
    val contentBase64: String,
)
