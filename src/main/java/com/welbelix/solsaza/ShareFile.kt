/*
 * Shares one local file through the app's FileProvider with a send chooser, typed by getMimeType.
 */
package com.welbelix.solsaza

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

internal fun shareFile(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = getMimeType(file)
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag the receiving app could not read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Share file"))
}
