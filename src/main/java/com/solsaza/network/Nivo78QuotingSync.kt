/*
 * Uploads a quoting document to the hosted document service on the IO dispatcher. It checks
 * configuration, obtains a cached or newly requested upload session, then POSTs the document as
 * JSON authenticated by that session's token. The response code picks the typed result, and
 * failures also write a short hint to Nivo78DocHostRuntime.lastHostedUploadFailureHint.
 */
package com.solsaza.network

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class Nivo78QuotingSync(
    @Suppress("UNUSED_PARAMETER") context: Any
) {
    /**
     * Unknown response fields are ignored so extra server data doesn't break decoding, and
     * default-valued properties are omitted from the request body.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    suspend fun uploadHostedDocument(data: QuotingDocumentUpload): QuotingSyncResult = withContext(Dispatchers.IO) {
        if (!isNivo78HostedDocumentUploadConfigured()) {
            return@withContext QuotingSyncResult.NotConfigured
        }

        // Session resolution writes its own failure hint, so only the plain Failed result is
        // returned here.
        val session = resolveNivo78UploadSession()
            ?: return@withContext QuotingSyncResult.Failed

        var connection: HttpURLConnection? = null
        try {
            // An upload URL from the session wins; a blank one falls back to the configured
            // document upload URL.
            val url = URL(session.uploadUrl.ifBlank { nivo78HostedDocumentUploadUrl() })
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer ${session.uploadToken}")
                // The same session token is sent both as a bearer credential and in the custom key
                // header.
                setRequestProperty("X-NIVO78-Doc-Key", session.uploadToken)
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
            }

            val body = json.encodeToString(QuotingDocumentUpload.serializer(), data)
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(body)
            }

            val code = connection.responseCode
            val responseText = readResponseBody(connection, code)
            when (code) {
                HTTP_CREATED -> {
                    val parsed = json.decodeFromString(QuotingDocumentResponse.serializer(), responseText)
                    // Only a 201 with a non-blank view URL succeeds; a blank view URL, or another
                    // 2xx such as 200, falls through to the failure path, and a malformed 201 body
                    // throws into the catch.
                    if (parsed.viewUrl.trim().isNotEmpty()) {
                        return@withContext QuotingSyncResult.Success(
                            viewUrl = parsed.viewUrl.trim(),
                            documentId = parsed.documentId,
                            expiresAt = parsed.expiresAt
                        )
                    }
                }
                HTTP_PAYLOAD_TOO_LARGE -> return@withContext QuotingSyncResult.HtmlTooLarge
            }
            Log.w("SOLSAZA", "Hosted document upload HTTP $code: ${responseText.take(200)}")
            // For a 400, a body mentioning logo in any letter case gives logo_upload_failed, 401
            // and 403 share one auth hint, and unlisted codes such as 404 give document_http_404.
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = when (code) {
                HTTP_PAYLOAD_TOO_LARGE -> {
                    if (responseText.contains("logo", ignoreCase = true)) {
                        "logo_upload_failed"
                    } else {
                        "html_too_large"
                    }
                }
                400 -> {
                    if (responseText.contains("logo", ignoreCase = true)) {
                        "logo_upload_failed"
                    } else {
                        "document_http_$code"
                    }
                }
                503 -> "session_not_configured"
                401, 403 -> "document_auth_failed"
                else -> "document_http_$code"
            }
            return@withContext QuotingSyncResult.Failed
        } catch (e: Exception) {
            // A hint already set, for example during session resolution, is kept; only a blank
            // hint becomes the generic network error.
            if (Nivo78DocHostRuntime.lastHostedUploadFailureHint.isBlank()) {
                Nivo78DocHostRuntime.lastHostedUploadFailureHint = "document_network_error"
            }
            Log.w("SOLSAZA", "Hosted document upload request failed", e)
            QuotingSyncResult.Failed
        } finally {
            connection?.disconnect()
        }
    }

    private fun readResponseBody(connection: HttpURLConnection, code: Int): String {
        // 2xx bodies come from inputStream and other codes from errorStream, which may be null and
        // then yields an empty string.
        val stream = if (code in HTTP_SUCCESS_MIN..HTTP_SUCCESS_MAX) {
            connection.inputStream
        } else {
            connection.errorStream
        } ?: return ""
        return BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }
    }

    private companion object {
        const val HTTP_CREATED = 201
        const val HTTP_SUCCESS_MIN = 200
        const val HTTP_SUCCESS_MAX = 299
        const val HTTP_PAYLOAD_TOO_LARGE = 413
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 45_000
    }
}
