/*
 * Turns each client's stored job photos into Base64 blobs for a backup, and writes such blobs back
 * as files on restore. Both directions use the same path layout,
 * filesDir/REL_ROOT/clientId/fileName, and the same size cap of 8L * 1024 * 1024 = 8,388,608
 * bytes.
 */
package com.solsaza.logic.export

import android.content.Context
import android.util.Base64
import com.solsaza.core.AndroidPlatform
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.JobPhotoRef
import java.io.File

/**
 * Reads/writes on-device job photos for inclusion in backups so restore can put the files back.
 * Does nothing unless [AndroidPlatform] is attached.
 */
internal object JobPhotoPortableBackup {

    private const val REL_ROOT = "SolsaZa/job_photos"

    fun collectFromClients(clients: List<BusinessClient>): List<JobPhotoBackupBlob> {
        if (!AndroidPlatform.isAttached()) return emptyList()
        val ctx = AndroidPlatform.context
        val out = ArrayList<JobPhotoBackupBlob>()
        clients.forEach { client ->
            client.jobPhotos.forEach { ref ->
                val f = File(ctx.filesDir, "$REL_ROOT/${client.id}/${ref.fileName}")
                // Missing, empty or oversized files are left out without error, so a backup may
                // hold fewer photos than the client lists.
                if (!f.isFile || f.length() <= 0L || f.length() > 8L * 1024 * 1024) return@forEach
                val bytes = runCatching { f.readBytes() }.getOrNull() ?: return@forEach
                out.add(
                    JobPhotoBackupBlob(
                        clientId = client.id,
                        fileName = ref.fileName,
                        linkedQuoteId = ref.linkedQuoteId,
                        contentBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
                    ),
                )
            }
        }
        return out
    }

    fun restoreBlobs(blobs: List<JobPhotoBackupBlob>) {
        if (blobs.isEmpty() || !AndroidPlatform.isAttached()) return
        val ctx = AndroidPlatform.context
        blobs.forEach { blob ->
            if (blob.clientId.isBlank() || blob.fileName.isBlank()) return@forEach
            // Base64 that fails to decode drops only this blob, and the size check below uses the
            // same limit as collection.
            val bytes = runCatching { Base64.decode(blob.contentBase64, Base64.DEFAULT) }.getOrNull() ?: return@forEach
            if (bytes.isEmpty() || bytes.size > 8L * 1024 * 1024) return@forEach
            // Skip entries whose names would lead outside the job photo folder.
            val target = File(ctx.filesDir, "$REL_ROOT/${blob.clientId}/${blob.fileName}")
            val inRoot = runCatching {
                // Adding the separator stops a sibling folder such as job_photos2 from passing the
                // prefix test, and an exception while resolving the path counts as outside.
                target.canonicalPath.startsWith(File(ctx.filesDir, REL_ROOT).canonicalPath + File.separator)
            }.getOrDefault(false)
            if (!inRoot) return@forEach
            val dir = File(ctx.filesDir, "$REL_ROOT/${blob.clientId}").apply { mkdirs() }
            val dest = File(dir, blob.fileName)
            // Any existing file with that name is overwritten, and a failed write is ignored.
            runCatching { dest.writeBytes(bytes) }
        }
    }
}
