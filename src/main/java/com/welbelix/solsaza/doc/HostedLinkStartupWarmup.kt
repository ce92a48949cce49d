/*
 * Starts a background attempt to open the hosted upload session, guarded so that repeated or
 * concurrent calls launch at most one attempt at a time. The scheduled flag is set before any work
 * and reset when upload is not configured or the attempt fails, so a later schedule call can
 * retry; after a success it stays set and later calls return at once. Work runs on this object's
 * IO scope, whose SupervisorJob keeps one failed launch from cancelling the scope.
 */
package com.welbelix.solsaza.doc

import android.content.Context
import android.util.Log
import com.welbelix.solsaza.platform.AppLog
import com.solsaza.network.Nivo78DocHostRuntime
import com.solsaza.network.ensureNivo78HostedUploadSession
import com.solsaza.network.isNivo78HostedDocumentUploadConfigured
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Prewarms the hosted upload session in the background at startup. */
object HostedLinkStartupWarmup {

    private const val TAG = "HostedLinkStartupWarmup"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val scheduled = AtomicBoolean(false)

    fun schedule(context: Context) {
        // compareAndSet lets only one of several racing callers continue.
        if (!scheduled.compareAndSet(false, true)) return
        if (!isNivo78HostedDocumentUploadConfigured()) {
            scheduled.set(false)
            AppLog.w(
                TAG,
                "Hosted upload not configured (secretLen=${Nivo78DocHostRuntime.uploadClientSecret.length})",
            )
            return
        }
        scope.launch {
            // An exception counts as false, so a throw takes the same retry-enabling path as an
            // unsuccessful result.
            val ok = runCatching { ensureNivo78HostedUploadSession() }.getOrDefault(false)
            if (ok) {
                Log.i("SOLSAZA", "Hosted upload session ready at startup")
            } else {
                scheduled.set(false)
                AppLog.w(
                    "SOLSAZA",
                    "Hosted upload session prewarm failed: " +
                        Nivo78DocHostRuntime.lastHostedUploadFailureHint,
                )
            }
        }
    }
}
