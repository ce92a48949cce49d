/*
 * Uploads a quote document to a hosted document service and returns a view link meant for the
 * customer, or null when no upload succeeds. A call checks that upload is configured, checks for a
 * network route, and checks the upload session under a timeout. It then runs up to three timed
 * upload attempts, with one extra try that drops the logo image. The outcome is also written to
 * the shared lastHostedViewUrl and lastHostedUploadFailureHint fields on Nivo78DocHostRuntime, so
 * callers can read why an upload returned null.
 */
package com.welbelix.solsaza.delivery

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.solsaza.network.HostedDocumentViewUrl
import com.solsaza.network.Nivo78DocHostRuntime
import com.solsaza.network.Nivo78QuotingSync
import com.solsaza.network.QuotingDocumentUpload
import com.solsaza.network.QuotingSyncResult
import com.solsaza.network.isNivo78HostedDocumentUploadConfigured
import com.solsaza.network.nivo78HostedDocumentUploadUrl
import com.solsaza.network.ensureNivo78HostedUploadSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import java.net.URI

/** Hosted quote upload with retries. */
object HostedQuoteDocumentUploader {
    /**
     * Also the upper bound for maxAttempts: a larger value passed by a caller is cut down to this.
     */
    private const val SYNC_ATTEMPTS = 3
    private const val RETRY_GAP_MS = 600L
    /** How long each upload attempt waits for the server. */
    private const val SERVER_WAIT_MS = 45_000L
    /**
     * Applies only to the session preflight; upload attempts use serverWaitMs instead.
     */
    private const val SESSION_PREFLIGHT_TIMEOUT_MS = 45_000L

    /**
     * Must run in a coroutine. Exceptions other than a timeout from the session preflight are not
     * caught here and reach the caller.
     */
    suspend fun uploadWithRetries(
        context: Context,
        payload: QuotingDocumentUpload,
        maxAttempts: Int = SYNC_ATTEMPTS,
        serverWaitMs: Long = SERVER_WAIT_MS,
    ): String? {
        // Clears both shared fields so that values from an earlier call cannot be read as this
        // call's outcome.
        Nivo78DocHostRuntime.lastHostedViewUrl = ""
        Nivo78DocHostRuntime.lastHostedUploadFailureHint = ""
        if (!isNivo78HostedDocumentUploadConfigured()) {
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = "upload_not_configured"
            Log.w("SOLSAZA", "Hosted quote upload skipped: credentials not configured")
            return null
        }
        if (!hasRouteForHostedUpload(context)) {
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = "device_offline"
            Log.w("SOLSAZA", "Hosted quote upload skipped: no active network")
            return null
        }
        val sync = Nivo78QuotingSync(context)
        val ready = try {
            withTimeout(SESSION_PREFLIGHT_TIMEOUT_MS) { ensureNivo78HostedUploadSession() }
        } catch (_: TimeoutCancellationException) {
            Log.w("SOLSAZA", "Hosted quote upload session timed out")
            false
        }
        if (!ready) {
            // Keeps any hint the session check set itself and falls back to "host_timeout" only
            // when the hint is still blank.
            if (Nivo78DocHostRuntime.lastHostedUploadFailureHint.isBlank()) {
                Nivo78DocHostRuntime.lastHostedUploadFailureHint = "host_timeout"
            }
            return null
        }
        var uploadPayload = payload
        var includedLogoAsset = uploadPayload.logoImageBase64 != null
        // For example, 0 becomes 1 and 5 becomes 3.
        val attempts = maxAttempts.coerceIn(1, SYNC_ATTEMPTS)
        repeat(attempts) { attempt ->
            if (attempt > 0) delay(RETRY_GAP_MS)
            val result = try {
                withTimeout(serverWaitMs) { sync.uploadHostedDocument(uploadPayload) }
            } catch (_: TimeoutCancellationException) {
                Log.w("SOLSAZA", "Hosted quote upload timed out (attempt ${attempt + 1}/$attempts)")
                QuotingSyncResult.Failed
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(
                    "SOLSAZA",
                    "Hosted quote upload error (attempt ${attempt + 1}/$attempts): ${e.javaClass.simpleName}",
                    e,
                )
                QuotingSyncResult.Failed
            }
            when (result) {
                is QuotingSyncResult.Success -> {
                    Nivo78DocHostRuntime.lastHostedUploadFailureHint = ""
                    val linkToPrefer = HostedDocumentViewUrl.forCustomerEmail(
                        result.viewUrl,
                        nivo78HostedDocumentUploadUrl(),
                    )
                    Nivo78DocHostRuntime.lastHostedViewUrl = linkToPrefer
                    return linkToPrefer
                }
                QuotingSyncResult.Failed -> {
                    // Happens at most once per call because includedLogoAsset is then set false.
                    // With a logo and three attempts, that allows up to four uploads: attempt 1
                    // with the logo, an immediate retry without it, then attempts 2 and 3 without
                    // it.
                    if (includedLogoAsset && uploadPayload.logoImageBase64 != null) {
                        includedLogoAsset = false
                        uploadPayload = uploadPayload.copy(logoImageBase64 = null)
                        // If the retry also fails, this hint is overwritten by the per-attempt
                        // hint set after the when block.
                        Nivo78DocHostRuntime.lastHostedUploadFailureHint = "logo_upload_failed"
                        Log.w("SOLSAZA", "Hosted quote upload retrying without separate logo asset")
                        val retryWithoutLogo = try {
                            withTimeout(serverWaitMs) { sync.uploadHostedDocument(uploadPayload) }
                        } catch (_: TimeoutCancellationException) {
                            QuotingSyncResult.Failed
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Log.w(
                                "SOLSAZA",
                                "Hosted quote upload retry without logo failed: ${e.javaClass.simpleName}",
                                e,
                            )
                            QuotingSyncResult.Failed
                        }
                        if (retryWithoutLogo is QuotingSyncResult.Success) {
                            Nivo78DocHostRuntime.lastHostedUploadFailureHint = ""
                            val linkToPrefer = HostedDocumentViewUrl.forCustomerEmail(
                                retryWithoutLogo.viewUrl,
                                nivo78HostedDocumentUploadUrl(),
                            )
                            Nivo78DocHostRuntime.lastHostedViewUrl = linkToPrefer
                            return linkToPrefer
                        }
                    }
                }
                // These two results end the loop at once without further attempts, since another
                // try would get the same answer.
                QuotingSyncResult.NotConfigured -> {
                    Nivo78DocHostRuntime.lastHostedUploadFailureHint = "upload_not_configured"
                    return null
                }
                QuotingSyncResult.HtmlTooLarge -> {
                    Nivo78DocHostRuntime.lastHostedUploadFailureHint = "html_too_large"
                    Log.w("SOLSAZA", "Hosted quote upload rejected: HTML too large")
                    return null
                }
            }
            // Reached only after a failed attempt; success and the terminal results return
            // earlier.
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = "host_failed_attempt_${attempt + 1}"
        }
        // Replaces the last per-attempt hint once every attempt has failed.
        Nivo78DocHostRuntime.lastHostedUploadFailureHint = "host_failed"
        Log.w("SOLSAZA", "Hosted quote upload failed after $attempts attempts")
        return null
    }

    /** A loopback upload host is always reachable; any other needs an active network with internet. */
    private fun hasRouteForHostedUpload(context: Context): Boolean {
        // A URL that fails to parse or has no host gives an empty string, which falls through to
        // the network check.
        val host = runCatching { URI(nivo78HostedDocumentUploadUrl()).host }.getOrNull().orEmpty()
        if (host == "127.0.0.1" || host.equals("localhost", ignoreCase = true)) return true
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // No active network, or no capabilities for it, counts as no route.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
