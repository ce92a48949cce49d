package com.solsaza.network

/**
 * Customer-facing view links for hosted documents.
 */
object HostedDocumentViewUrl {
    const val PRODUCTION_VIEW_BASE = "https://quotehub.example/ops/doc/view.php?t="
    const val PRODUCTION_SHORT_VIEW_BASE = "https://quotehub.example/q/v/"

    /**
     * Tokens are letters, digits, underscore and hyphen. The t parameter may be first or later in
     * the query.
     */
    private val tokenQueryPattern = Regex("[?&]t=([A-Za-z0-9_-]+)")
    private val tokenShortPathPattern = Regex("/q/v/([A-Za-z0-9_-]+)")

    /**
     * Rewrites a view link that points at a local host (localhost, 127.0.0.1, emulator) to the
     * production viewer when the upload endpoint is production; otherwise returns it trimmed.
     */
    fun normalize(viewUrl: String, uploadEndpoint: String): String {
        // A link without a token is returned trimmed and never rewritten.
        val token = extractToken(viewUrl) ?: return viewUrl.trim()
        if (!isProductionUploadEndpoint(uploadEndpoint)) {
            return viewUrl.trim()
        }
        if (!isMisconfiguredLocalViewUrl(viewUrl)) {
            return viewUrl.trim()
        }
        // Example: a localhost link with t=abc becomes the production view base plus abc. The host
        // and any other query parameters are dropped.
        return PRODUCTION_VIEW_BASE + token
    }

    /**
     * Production email deep-link uses the short hosted viewer path (`/q/v/<token>`). Non-production
     * upload endpoints keep [normalize] output so localhost/dev flows stay unchanged.
     */
    fun forCustomerEmail(viewUrl: String, uploadEndpoint: String): String {
        val normalized = normalize(viewUrl, uploadEndpoint).trim()
        if (!isProductionUploadEndpoint(uploadEndpoint)) {
            return normalized
        }
        // Reads the token from the normalized link, so local links already rewritten still get the
        // short path.
        val token = extractToken(normalized) ?: return normalized
        return PRODUCTION_SHORT_VIEW_BASE + token
    }

    fun extractToken(viewUrl: String): String? {
        val trimmed = viewUrl.trim()
        // The t= query form is tried before the short path.
        tokenQueryPattern.find(trimmed)?.groupValues?.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let { return it }
        return tokenShortPathPattern.find(trimmed)?.groupValues?.getOrNull(1)?.takeIf { it.isNotEmpty() }
    }

    private fun isProductionUploadEndpoint(url: String): Boolean {
        val normalized = url.trim().lowercase()
        // Substring checks, so any case, scheme or file name under that path counts as production.
        return normalized.contains("quotehub.example") && normalized.contains("/ops/api/v1/document")
    }

    private fun isMisconfiguredLocalViewUrl(viewUrl: String): Boolean {
        val normalized = viewUrl.trim().lowercase()
        return normalized.contains("127.0.0.1") ||
            normalized.contains("localhost") ||
            normalized.contains("10.0.2.2")
    }
}
