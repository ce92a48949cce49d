/*
 * Sends a QuotingData value as a JSON POST and reports the outcome as a Boolean, running the
 * blocking HTTP work on the IO dispatcher. The shared Json instance encodes default values and
 * ignores unknown keys. The companion holds the endpoint, the timeouts and the status range that
 * counts as success.
 */
package com.solsaza.network

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Pushes [QuotingData] as JSON to the IndieApps quoting endpoint.
 */
class IndieAppsSync(context: Any) {

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Returns false without any network call when the endpoint check rejects the URL. Otherwise it
     * returns true only for a response code from 200 to 299, so 204 succeeds while 301 or 404 do
     * not.
     */
    suspend fun syncToIndieAppsServer(data: QuotingData): Boolean = withContext(Dispatchers.IO) {
        val endpoint = INDIE_APPS_QUOTING_SYNC_URL
        if (!isIndieAppsQuotingSyncEndpointConfigured(endpoint)) {
            return@withContext false
        }
        var connection: HttpURLConnection? = null
        try {
            val url = URL(endpoint)
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
            }
            val payload = json.encodeToString(QuotingData.serializer(), data)
            // Because use closes the writer, the whole body is flushed before responseCode is
            // read.
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(payload)
            }
            val code = connection.responseCode
            return@withContext code in HTTP_SUCCESS_MIN..HTTP_SUCCESS_MAX
        } catch (_: Exception) {
            return@withContext false
        } finally {
            connection?.disconnect()
        }
    }

    private companion object {
        const val INDIE_APPS_QUOTING_SYNC_URL = "https://gateway.indieapps.example/v1/quoting-document"
        const val CONNECT_TIMEOUT_MS = 8_000
        const val READ_TIMEOUT_MS = 12_000
        const val HTTP_SUCCESS_MIN = 200
        const val HTTP_SUCCESS_MAX = 299
    }
}
