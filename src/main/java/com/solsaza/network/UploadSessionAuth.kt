/*
 * A closed set of upload-session credentials: a client with a package and certificate digest, or a
 * client with a secret.
 */
package com.solsaza.network

sealed class UploadSessionAuth {
    data class ReleaseSigning(
        val clientId: String,
        val packageName: String,
        val signingCertSha256: String,
    ) : UploadSessionAuth()

    data class Hmac(
        val clientId: String,
        val clientSecret: String,
    ) : UploadSessionAuth()
}
