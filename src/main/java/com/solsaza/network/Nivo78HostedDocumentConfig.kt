package com.solsaza.network

/** True when hosted upload endpoints are set and either client credentials or release-signing session auth are available. */
fun isNivo78HostedDocumentUploadConfigured(): Boolean {
    // Both endpoints are required before any auth check.
    if (!isNivo78QuotingSyncEndpointConfigured(nivo78HostedDocumentUploadUrl())) {
        return false
    }
    if (!isNivo78QuotingSyncEndpointConfigured(nivo78HostedDocumentUploadSessionUrl())) {
        return false
    }
    // Client credentials take precedence. Session auth is consulted only when either credential is
    // blank.
    if (nivo78DocUploadClientId().isNotBlank() && nivo78DocUploadClientSecret().isNotBlank()) {
        return true
    }
    if (!Nivo78DocHostRuntime.allowReleaseSigningSessionAuth) {
        return false
    }
    return nivo78ReleaseUploadSessionAuthOrNull() != null
}
