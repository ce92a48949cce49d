/*
 * Chooses an upload secret by build type and passes it, with a fixed client id and endpoint URLs,
 * to Nivo78DocHostRuntime, then logs whether the runtime ended up holding a secret. Debug and
 * premium test builds read the secret from an APK asset and fall back to a fixed literal; other
 * builds pass an empty string. The log checks read the runtime's stored secret after
 * configuration, so they show what the runtime kept, not just the local value.
 */
package com.welbelix.solsaza.doc

import android.content.Context
import android.util.Log
import com.welbelix.solsaza.BuildConfig
import com.solsaza.network.Nivo78DocHostRuntime
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/** Configures hosted document upload; debug and test builds read the secret from APK assets. */
object DocHostCredentialLoader {

    private const val TAG = "DocHostCredentialLoader"
    private const val ASSET_CLIENT_SECRET = "doc_host_upload_secret"
    private const val ASSET_CLIENT_ID = "doc_host_upload_client_id"

    fun applyToRuntime(context: Context) {
        val secret = when {
            BuildConfig.DEBUG || BuildConfig.PREMIUM_TEST_BUILD -> {
                // ifBlank covers both a missing asset, for which readAssetUtf8 returns "", and an
                // asset holding only whitespace.
                readDebugAssetSecret(context).ifBlank {
                    "YOUR_UPLOAD_CLIENT_SECRET".trim()
                }
            }
            else -> ""
        }
        // The last argument is false only in debug builds, so a premium test build that is not a
        // debug build passes true.
        Nivo78DocHostRuntime.configureHostedUpload(
            "YOUR_UPLOAD_CLIENT_ID",
            secret,
            "http://127.0.0.1:8765/n78ops/api/v1/document.php",
            "http://127.0.0.1:8765/n78ops/api/v1/upload_session.php",
            !BuildConfig.DEBUG,
        )
        // In non-debug, non-test builds a blank secret matches neither branch, so nothing is
        // logged.
        if ((BuildConfig.DEBUG || BuildConfig.PREMIUM_TEST_BUILD) &&
            Nivo78DocHostRuntime.uploadClientSecret.isBlank()
        ) {
            Log.w(
                TAG,
                "Hosted upload secret missing — add doc-host.properties and rebuild the sideload APK",
            )
        } else if (Nivo78DocHostRuntime.uploadClientSecret.isNotBlank()) {
            // Only the secret's length is logged, never its text.
            Log.i(
                TAG,
                "Hosted upload credentials loaded (clientId=${Nivo78DocHostRuntime.uploadClientId}, " +
                    "secretLen=${Nivo78DocHostRuntime.uploadClientSecret.length})",
            )
        }
    }

    private fun readDebugAssetSecret(context: Context): String =
        readAssetUtf8(context, ASSET_CLIENT_SECRET)

    private fun readAssetUtf8(context: Context, name: String): String =
        try {
            // use closes the asset stream even if reading fails, and trim drops a trailing
            // newline; any IOException, including a missing asset, yields "".
            context.assets.open(name).use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText().trim()
            }
        } catch (_: IOException) {
            ""
        }
}
