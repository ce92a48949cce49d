/*
 * Reads the installed package's signing certificates and returns the SHA-256 of the first signer
 * as lowercase hex. It returns null when no signer is listed or any step throws.
 */
package com.solsaza.network

import android.content.pm.PackageManager
import com.solsaza.core.AndroidPlatform
import java.security.MessageDigest

/** SHA-256 hex of this app's release signing certificate (same certificate that signed the installed APK). */
object AndroidReleaseSigningAttestation {

    fun releaseSigningSha256HexOrNull(): String? = runCatching {
        val ctx = AndroidPlatform.context
        val pm = ctx.packageManager
        val info = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val certs = info.signingInfo?.apkContentsSigners
        val sig = certs?.firstOrNull() ?: return@runCatching null
        val digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
        // Masking with 0xff keeps a negative byte as two hex digits, e.g. -1 becomes ff.
        digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }.getOrNull()
}
