/*
 * Builds release-signing credentials for requesting an upload session, used only when no client
 * secret is configured. It pairs a fixed client id with the app package name and signing
 * certificate SHA-256, returning null when the digest is unavailable or anything throws.
 */
package com.solsaza.network

import com.solsaza.core.AndroidPlatform

private const val RELEASE_CLIENT_ID = "YOUR_RELEASE_CLIENT_ID"

fun nivo78ReleaseUploadSessionAuthOrNull(): UploadSessionAuth.ReleaseSigning? {
    // Release signing auth is only used when no client secret is configured.
    if (nivo78DocUploadClientSecret().trim().isNotEmpty()) {
        return null
    }
    return try {
        val sha =
            AndroidReleaseSigningAttestation.releaseSigningSha256HexOrNull()
                ?: return null
        UploadSessionAuth.ReleaseSigning(
            clientId = RELEASE_CLIENT_ID,
            packageName = AndroidPlatform.context.packageName,
            signingCertSha256 = sha
        )
    } catch (_: Throwable) {
        null
    }
}
