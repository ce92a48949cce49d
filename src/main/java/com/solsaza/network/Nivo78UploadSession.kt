/*
 * Obtains an upload session, reusing a still-valid cached one or requesting a new one with HMAC
 * credentials when both id and secret are set, else release-signing details. Each failing step
 * records a hint and returns null; a successful session is cached.
 */
package com.solsaza.network

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

internal data class Nivo78UploadSession(
    val uploadToken: String,
    val uploadUrl: String,
    val expiresAtEpochMs: Long
)

@OptIn(ExperimentalUuidApi::class)
fun newUploadSessionNonce(): String =
    Uuid.random().toHexString()

suspend fun ensureNivo78HostedUploadSession(): Boolean =
    resolveNivo78UploadSession() != null

internal suspend fun resolveNivo78UploadSession(): Nivo78UploadSession? {
    // A cached session skips everything below, including the configuration checks.
    Nivo78UploadSessionCache.getValid()?.let { return it }
    val sessionUrl = nivo78HostedDocumentUploadSessionUrl().trim()
    if (!isNivo78QuotingSyncEndpointConfigured(sessionUrl)) {
        Nivo78DocHostRuntime.lastHostedUploadFailureHint = "upload_not_configured"
        return null
    }
    val secret = nivo78DocUploadClientSecret().trim()
    val clientId = nivo78DocUploadClientId().trim()
    // HMAC credentials take precedence; otherwise fall back to release signing auth.
    val auth = when {
        // A secret without a client id is not enough for HMAC, and release signing then also
        // yields null because a secret exists, so that case ends as upload_not_configured.
        secret.isNotEmpty() && clientId.isNotEmpty() ->
            UploadSessionAuth.Hmac(clientId, secret)
        else -> nivo78ReleaseUploadSessionAuthOrNull() ?: run {
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = "upload_not_configured"
            return null
        }
    }
    val response = requestNivo78UploadSession(sessionUrl, auth) ?: run {
        if (Nivo78DocHostRuntime.lastHostedUploadFailureHint.isBlank()) {
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = "session_failed"
        }
        return null
    }
    val token = response.uploadToken.trim()
    if (token.isEmpty()) {
        Nivo78DocHostRuntime.lastHostedUploadFailureHint = "session_failed"
        return null
    }
    val uploadUrl = response.uploadUrl.trim().ifBlank { nivo78HostedDocumentUploadUrl() }
    // An unparseable expiry rejects the session rather than caching one with no known end.
    val expiresMs = parseIsoInstantToEpochMs(response.expiresAt) ?: run {
        Nivo78DocHostRuntime.lastHostedUploadFailureHint = "session_failed"
        return null
    }
    val session = Nivo78UploadSession(
        uploadToken = token,
        uploadUrl = uploadUrl,
        expiresAtEpochMs = expiresMs,
    )
    Nivo78UploadSessionCache.store(session)
    return session
}

@OptIn(ExperimentalTime::class)
fun parseIsoInstantToEpochMs(iso: String): Long? = runCatching {
    Instant.parse(iso.trim()).toEpochMilliseconds()
}.getOrNull()
