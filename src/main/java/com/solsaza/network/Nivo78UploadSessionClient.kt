/*
 * Requests an upload session from the document host and returns the decoded reply. It
 * authenticates either with an HMAC signature or with the app's package name and signing
 * certificate. The request is POSTed as JSON over HttpURLConnection on the IO dispatcher. Every
 * failure returns null and records a short hint in Nivo78DocHostRuntime. hmacSha256Hex supplies
 * the signature for the HMAC branch.
 */
package com.solsaza.network

import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Upload session returned by the document host; expiresAt is an ISO-8601 instant. */
@Serializable
data class Nivo78UploadSessionResponse(
    val uploadToken: String,
    val uploadUrl: String = "",
    val expiresAt: String,
)

/**
 * Shared codec: unknown fields in the reply are ignored, and request properties equal to their
 * defaults are still written.
 */
private val sessionJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * POSTs a [Nivo78UploadSessionRequest] to [sessionUrl]. HMAC auth signs "clientId\ntimestamp\nnonce"
 * (timestamp in epoch seconds) with HMAC-SHA256 of the client secret, as lowercase hex; release-signing
 * auth sends the package name and signing certificate SHA-256 instead. Null on any failure, with a
 * hint left in [Nivo78DocHostRuntime.lastHostedUploadFailureHint].
 */
internal suspend fun requestNivo78UploadSession(
    sessionUrl: String,
    auth: UploadSessionAuth,
): Nivo78UploadSessionResponse? = withContext(Dispatchers.IO) {
    // The same timestamp and nonce go into the request body and, for HMAC, into the signed
    // message.
    val timestamp = Clock.System.now().epochSeconds
    val nonce = newUploadSessionNonce()
    // Only the HMAC branch carries a signature; the release-signing branch sets authMode and the
    // package identity instead.
    val request = when (auth) {
        is UploadSessionAuth.Hmac -> Nivo78UploadSessionRequest(
            clientId = auth.clientId,
            timestamp = timestamp,
            nonce = nonce,
            signature = hmacSha256Hex(auth.clientSecret, "${auth.clientId}\n$timestamp\n$nonce"),
        )
        is UploadSessionAuth.ReleaseSigning -> Nivo78UploadSessionRequest(
            clientId = auth.clientId,
            timestamp = timestamp,
            nonce = nonce,
            authMode = "release_signing",
            packageName = auth.packageName,
            signingCertSha256 = auth.signingCertSha256,
        )
    }
    // Declared outside try so that finally can disconnect whatever was opened, even when a later
    // step throws.
    var connection: HttpURLConnection? = null
    try {
        connection = (URL(sessionUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            doOutput = true
            // Timeouts are in milliseconds; exceeding one throws, which lands in the catch below.
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
            writer.write(sessionJson.encodeToString(Nivo78UploadSessionRequest.serializer(), request))
        }
        val code = connection.responseCode
        if (code !in 200..299) {
            Log.w("SOLSAZA", "Upload session HTTP $code")
            // For example, 403 gives session_auth_failed and 500 gives session_http_500.
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = when (code) {
                401, 403 -> "session_auth_failed"
                503 -> "session_not_configured"
                else -> "session_http_$code"
            }
            return@withContext null
        }
        val body = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        // A body missing uploadToken or expiresAt throws here and is reported as
        // session_network_error.
        sessionJson.decodeFromString(Nivo78UploadSessionResponse.serializer(), body)
    } catch (e: Exception) {
        Log.w("SOLSAZA", "Upload session request failed", e)
        Nivo78DocHostRuntime.lastHostedUploadFailureHint = "session_network_error"
        null
    } finally {
        connection?.disconnect()
    }
}

private fun hmacSha256Hex(secret: String, message: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(secret.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
    // Masking with 0xff keeps negative bytes to two hex digits, so -1 becomes ff and the 32-byte
    // digest yields 64 characters.
    return mac.doFinal(message.toByteArray(StandardCharsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
