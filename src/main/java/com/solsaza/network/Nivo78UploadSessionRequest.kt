/*
 * Serializable data holder where clientId, timestamp and nonce are required and the other four
 * fields have defaults.
 */
package com.solsaza.network

import kotlinx.serialization.Serializable

@Serializable
data class Nivo78UploadSessionRequest(
    val clientId: String,
    val timestamp: Long,
    val nonce: String,
    val signature: String = "",
    val authMode: String = "hmac",
    val packageName: String = "",
    val signingCertSha256: String = "",
)
