package com.solsaza.network

/**
 * expiresAtEpochMs is epoch milliseconds, compared by the cache against the system clock.
 */
internal data class Nivo78UploadSession(
    val uploadToken: String,
    val uploadUrl: String,
    val expiresAtEpochMs: Long
)
