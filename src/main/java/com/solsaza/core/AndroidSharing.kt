/*
 * Shares a local file as a FileProvider content URI with temporary read permission.
 */
package com.solsaza.core

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Launches the system share sheet for a local file. */
class AndroidSharing(private val context: Context) : PlatformSharing {

    override fun shareFile(path: String, mimeType: String, title: String) {
        val file = File(path)
        // Missing files are ignored without feedback.
        if (!file.exists()) return
        // The authority must match a declared FileProvider, or getUriForFile throws.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, file)

        val safeMime = mimeType.substringBefore(';').trim()
        val intentType = if (safeMime.equals("text/html", ignoreCase = true)) "*/*" else mimeType

        val send = Intent(Intent.ACTION_SEND).apply {
            type = intentType
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooser = Intent.createChooser(send, title)
        // NEW_TASK lets a non-activity context start the chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
