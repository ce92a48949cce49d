/*
 * Holds process-wide hosted-upload settings and the latest upload outcome for display.
 * configureHostedUpload replaces all five settings at once, and the read-only properties expose
 * them. Until it runs, both URLs hold their defaults, the credentials are empty and
 * release-signing session auth is off.
 */
package com.solsaza.network

/** Runtime hosted-upload configuration. */
object Nivo78DocHostRuntime {
    const val DEFAULT_UPLOAD_URL = "https://quotehub.example/ops/api/v1/document.php"
    const val DEFAULT_UPLOAD_SESSION_URL = "https://quotehub.example/ops/api/v1/upload_session.php"

    /** Latest hosted-upload failure hint for display. */
    @Volatile
    var lastHostedUploadFailureHint: String = ""

    /** Most recent hosted view link. */
    @Volatile
    var lastHostedViewUrl: String = ""

    private var configuredUploadClientId: String = ""
    private var configuredUploadClientSecret: String = ""
    private var configuredUploadUrl: String = DEFAULT_UPLOAD_URL
    private var configuredUploadSessionUrl: String = DEFAULT_UPLOAD_SESSION_URL
    private var configuredAllowReleaseSigningSessionAuth: Boolean = false

    val uploadClientId: String get() = configuredUploadClientId
    val uploadClientSecret: String get() = configuredUploadClientSecret
    val uploadUrl: String get() = configuredUploadUrl
    val uploadSessionUrl: String get() = configuredUploadSessionUrl
    val allowReleaseSigningSessionAuth: Boolean get() = configuredAllowReleaseSigningSessionAuth

    fun configureHostedUpload(
        clientId: String,
        clientSecret: String,
        uploadUrl: String,
        uploadSessionUrl: String,
        allowReleaseSigningSessionAuth: Boolean,
    ) {
        // Only the client id is trimmed; the secret is stored as given, so surrounding whitespace
        // stays part of it.
        configuredUploadClientId = clientId.trim()
        configuredUploadClientSecret = clientSecret
        // A blank URL, e.g. "  ", falls back to the default, while a non-blank one is stored
        // untrimmed.
        configuredUploadUrl = uploadUrl.ifBlank { DEFAULT_UPLOAD_URL }
        configuredUploadSessionUrl = uploadSessionUrl.ifBlank { DEFAULT_UPLOAD_SESSION_URL }
        configuredAllowReleaseSigningSessionAuth = allowReleaseSigningSessionAuth
    }

    /**
     * Restores the same state as a fresh object, including clearing both display fields.
     */
    internal fun resetForTests() {
        configureHostedUpload(
            clientId = "",
            clientSecret = "",
            uploadUrl = DEFAULT_UPLOAD_URL,
            uploadSessionUrl = DEFAULT_UPLOAD_SESSION_URL,
            allowReleaseSigningSessionAuth = false,
        )
        lastHostedUploadFailureHint = ""
        lastHostedViewUrl = ""
    }
}
