/*
 * Closed set of outcomes for a quote document sync, so a `when` over it can be exhaustive.
 */
package com.solsaza.network

sealed class QuotingSyncResult {
    data object NotConfigured : QuotingSyncResult()
    data object HtmlTooLarge : QuotingSyncResult()
    data object Failed : QuotingSyncResult()
    /**
     * Only this case carries data; the other three are payload-free singletons.
     */
    data class Success(
        val viewUrl: String,
        val documentId: String,
        val expiresAt: String
    ) : QuotingSyncResult()
}
