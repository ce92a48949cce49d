/*
 * Copies a user-picked backup from a content URI into the app's data directory and returns the
 * failure, or null on success. The display name is looked up, falling back to a timestamped name,
 * then sanitized and made unique before the bytes are streamed across.
 */
package com.welbelix.solsaza

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

internal fun copyImportBackup(context: Context, uri: Uri, dataDir: File): Throwable? =
    runCatching {
        val cr = context.contentResolver
        // A missing cursor, empty result or null column all end up as an empty name.
        var name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
        }?.trim().orEmpty()
        if (name.isEmpty()) {
            name = "N78_IMPORT_${System.currentTimeMillis()}.zip"
        }
        name = sanitizeImportFileName(name)
        var out = File(dataDir, name)
        var n = 1
        // Append " (n)" before the extension until the name is free
        while (out.exists()) {
            // For "backup.zip" this gives "backup (1).zip", then "backup (2).zip"; a name whose
            // only dot is first, like ".x", gets " (1)" at the end instead.
            val dot = name.lastIndexOf('.')
            val candidate =
                if (dot > 0) {
                    "${name.substring(0, dot)} ($n).${name.substring(dot + 1)}"
                } else {
                    "${name} ($n)"
                }
            out = File(dataDir, candidate)
            n++
        }
        // A null stream throws, so runCatching reports it like any copy error.
        cr.openInputStream(uri).use { input ->
            if (input == null) error("no stream")
            FileOutputStream(out).use { output -> input.copyTo(output) }
        }
    }.exceptionOrNull()
