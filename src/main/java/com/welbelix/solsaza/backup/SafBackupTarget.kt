/*
 * Saves a user-chosen Storage Access Framework folder URI in the registry and writes backup bytes
 * into that folder. persistUri and loadPersistedUri share one registry key, and the loaded URI is
 * what writeBytes expects. writeBytes tries three routes in turn: overwrite a same-named file,
 * create through DocumentsContract, then create through DocumentFile. All three write through
 * writeStream, and both create routes try each entry of ZIP_MIME_TYPES in order.
 */
package com.welbelix.solsaza.backup

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.solsaza.logic.PathSafeText
import com.solsaza.logic.RegistryManager

object SafBackupTarget {

    /** Documents folder on primary external storage, or null if the URI cannot be built. */
    fun suggestedDocumentsFolderUri(): Uri? =
        runCatching {
            DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents",
                "primary:Documents",
            )
        }.getOrNull()

    fun loadPersistedUri(registry: RegistryManager): Uri? =
        registry.loadData("ST_BACKUP_SAF_URI")?.trim()?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }

    fun persistUri(registry: RegistryManager, uri: Uri) {
        registry.saveData("ST_BACKUP_SAF_URI", uri.toString())
    }

    /**
     * Writes [bytes] to [fileName] under the tree root. Replaces existing file with the same display name.
     * Uses [DocumentsContract.createDocument] first; falls back to
     * [DocumentFile.createFile] with several MIME types.
     */
    fun writeBytes(context: Context, uri: Uri, fileName: String, bytes: ByteArray): Boolean {
        val name = PathSafeText.stripWindowsForbidden(fileName)
        // A name that becomes empty after stripping forbidden characters fails at once, before any
        // folder access.
        if (name.isEmpty()) return false
        val resolver = context.contentResolver
        val tree = DocumentFile.fromTreeUri(context, uri) ?: return false
        if (!tree.canWrite()) return false

        // An existing entry is overwritten in place; if it is a directory or the write fails, it
        // is deleted so the new document does not sit beside it under the same name.
        tree.findFile(name)?.let { existing ->
            if (existing.isFile && writeStream(resolver, existing.uri, bytes)) return true
            existing.delete()
        }

        createDocument(resolver, uri, name)?.let { docUri ->
            if (writeStream(resolver, docUri, bytes)) return true
            // A document that was created but could not be written is removed; a failed delete is
            // ignored and the DocumentFile route still runs.
            runCatching { DocumentsContract.deleteDocument(resolver, docUri) }
        }

        for (mime in ZIP_MIME_TYPES) {
            val doc = tree.createFile(mime, name) ?: continue
            if (writeStream(resolver, doc.uri, bytes)) return true
            doc.delete()
        }
        return false
    }

    private fun createDocument(resolver: ContentResolver, treeUri: Uri, displayName: String): Uri? {
        for (mime in ZIP_MIME_TYPES) {
            // Exceptions are caught per MIME type, so the first type the provider accepts wins.
            val u = runCatching {
                DocumentsContract.createDocument(resolver, treeUri, mime, displayName)
            }.getOrNull()
            if (u != null) return u
        }
        return null
    }

    private fun writeStream(resolver: ContentResolver, targetUri: Uri, bytes: ByteArray): Boolean {
        return try {
            // Mode "wt" truncates, so overwriting a larger old backup leaves no trailing bytes; a
            // null stream or any thrown error gives false.
            resolver.openOutputStream(targetUri, "wt")?.use { it.write(bytes) } ?: return false
            true
        } catch (_: Throwable) {
            false
        }
    }

    private val ZIP_MIME_TYPES = arrayOf(
        "application/zip",
        "application/x-zip-compressed",
        "application/octet-stream",
    )
}
