/*
 * Pairs a Base64 logo payload with its MIME type string.
 */
package com.solsaza.logic.export

data class HostedLogoUpload(
    val base64: String,
    val mimeType: String,
)
