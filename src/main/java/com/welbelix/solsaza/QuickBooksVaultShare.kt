/*
 * Writes a QuickBooks IIF export to a file in the app cache and offers it through the system share
 * sheet. Both public methods go through shareBytes and differ only in the file extension and MIME
 * type they pass. Each share exposes the file through a FileProvider content URI, never a file
 * path.
 */
package com.welbelix.solsaza

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shares a QuickBooks IIF export through the system share sheet: the encrypted envelope
 * ([com.solsaza.logic.QuickBooksVaultEncryptor]) or the plain IIF text. [baseFileName] has no extension.
 */
object QuickBooksVaultShare {
    /**
     * The extension is set by which method is called, so the caller passes only the base name.
     */
    fun shareEncryptedPayload(context: Context, payload: ByteArray, baseFileName: String, chooserTitle: String) =
        shareBytes(context, payload, "$baseFileName.iif.enc", "application/octet-stream", chooserTitle)

    fun sharePlainIifPayload(context: Context, payload: ByteArray, baseFileName: String, chooserTitle: String) =
        shareBytes(context, payload, "$baseFileName.iif", "text/plain", chooserTitle)

    private fun shareBytes(context: Context, bytes: ByteArray, fileName: String, mimeType: String, chooserTitle: String) {
        // A later share with the same file name overwrites the earlier file.
        val dir = File(context.cacheDir, "cache_share").apply { mkdirs() }
        val file = File(dir, fileName)
        file.writeBytes(bytes)
        // The authority must match the package's declared provider, and the folder must be one of
        // its shared paths, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets the chooser start even when the context is not an Activity.
        context.startActivity(
            Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
