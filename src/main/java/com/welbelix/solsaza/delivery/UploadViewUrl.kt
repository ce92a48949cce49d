/*
 * Uploads a prepared document payload through the retrying uploader and returns its view URL or
 * null.
 */
package com.welbelix.solsaza.delivery

import android.content.Context
import com.solsaza.network.QuotingDocumentUpload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.uploadViewUrl(
    context: Context,
    payload: QuotingDocumentUpload
): String? {
    // Throws at once if the scope is cancelled, so no upload starts.
    ensureActive()
    // The server wait is 45_000 ms, which is 45 seconds.
    return HostedQuoteDocumentUploader.uploadWithRetries(
        context = context,
        payload = payload,
        serverWaitMs = 45_000
    )
}
