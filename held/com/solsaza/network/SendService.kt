/*
 * Shares quoting data as a generated HTML file, checking connectivity once from the observer's
 * first emitted value; when offline it shares at once, when online it shares after the retry
 * delays.
 */
package com.solsaza.network

import com.solsaza.core.PlatformSharing
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

class SendService(
    private val connectivityObserver: ConnectivityObserver,
    private val quotingSync: Nivo78QuotingSync,
    private val offlineHtmlGenerator: OfflineQuotingHtmlGenerator,
    private val platformSharing: PlatformSharing,
) {

    companion object {
        /**
         * Only attempts after the first wait, so three attempts give two 5,000 ms gaps, about ten
         * seconds before an online share.
         */
        private const val SYNC_ATTEMPTS = 3
        private const val SERVER_WAIT_MS = 15_000L
        private const val RETRY_GAP_MS   = 5_000L
    }

    suspend fun processDocument(data: QuotingData) {
        if (!connectivityObserver.isOnline.first()) {
            shareOfflineHtmlFallback(data)
            return
        }

        // Waits between attempts, then always falls back to sharing the offline HTML file.
        repeat(SYNC_ATTEMPTS) { attempt ->
            if (attempt > 0) {
                delay(RETRY_GAP_MS)
            }
        }
        shareOfflineHtmlFallback(data)
    }

    private suspend fun shareOfflineHtmlFallback(data: QuotingData) {
        // The returned path is shared as UTF-8 HTML, under a chooser title taken from the same
        // data.
        val path = offlineHtmlGenerator.generateOfflineHtmlFile(data)
        platformSharing.shareFile(path, "text/html; charset=UTF-8", data.shareChooserTitle())
    }
}
