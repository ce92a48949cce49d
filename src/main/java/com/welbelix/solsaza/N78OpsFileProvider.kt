package com.welbelix.solsaza

import android.net.Uri

import androidx.core.content.FileProvider

/**
 * FileProvider subclass that reports PDF and HTML MIME types by file extension,
 * falling back to a generic binary type when none is known.
 */
class N78OpsFileProvider : FileProvider() {
    override fun getType(uri: Uri): String? {
        // With no path, defer to the superclass but never return null.
        val path = uri.path ?: return super.getType(uri) ?: "application/octet-stream"
        return when {
            // Checked before the superclass so these extensions map the same in any letter case.
            path.endsWith(".pdf", ignoreCase = true) -> "application/pdf"
            path.endsWith(".html", ignoreCase = true) -> "text/html"
            path.endsWith(".htm", ignoreCase = true) -> "text/html"
            else -> super.getType(uri) ?: "application/octet-stream"
        }
    }
}
