package com.welbelix.solsaza.billing

import java.net.HttpURLConnection
import java.net.URL

/**
 * Attempts to read wall time from tiny public HTTPS endpoints (no Google Play / Firebase).
 * Used only for trial/test enforcement — never to sync client/entity data.
 */
object TrustedNetworkWallClockRefresh {
    private val urls = listOf(
        "https://www.google.com/generate_204",
        "https://connectivitycheck.gstatic.com/generate_204",
    )

    /** Blocking: call from a coordinator thread only (not from `synchronized` enclosing IO). */
    fun blockingFetchAndRecord(timeoutMs: Int = 8_000): Boolean {
        // Endpoints are tried in order. The first one that yields a usable Date header wins, and
        // later ones are not contacted.
        for (urlStr in urls) {
            if (tryOne(urlStr, timeoutMs)) return true
        }
        return false
    }

    private fun tryOne(urlStr: String, timeoutMs: Int): Boolean {
        var c: HttpURLConnection? = null
        return try {
            c = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("Accept-Encoding", "identity")
            }
            c.connect()
            val code = c.responseCode
            // Redirects are followed, so this is the final response's code.
            if (code !in 200..299 && code != 204) return false
            // HttpURLConnection reports 0 when the Date header is missing or unparseable.
            val ms = c.date
            if (ms <= 0L) return false
            if (!isReasonableServerMillis(ms)) return false
            // Only a value that passed every check replaces the anchor. A failure keeps the
            // previous anchor.
            TrustedWallClock.recordTrustedInstantFromNetwork(ms)
            true
        } catch (_: Exception) {
            false
        } finally {
            c?.disconnect()
        }
    }

    /** Sanity bounds: ~2023+ through ~2040 (ms epoch). */
    private fun isReasonableServerMillis(ms: Long): Boolean =
        ms in 1_700_000_000_000L..2_200_000_000_000L
}
