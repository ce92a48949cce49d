package com.welbelix.solsaza.platform

import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher

class AndroidExportHandler(private val context: Context) {

    /**
     * Launches the system document creator with the suggested [fileName].
     */
    fun triggerExport(launcher: ActivityResultLauncher<String>, fileName: String) {
        // fileName is passed as the launcher's input. What opens and what comes back depend on the
        // launcher's registered contract.
        launcher.launch(fileName)
    }

    /**
     * Writes [data] as UTF-8 bytes to [uri]; returns false if writing fails.
     */
    fun writeDataToUri(uri: Uri, data: String): Boolean {
        return try {
            // A null stream writes nothing but still returns true. Only a thrown exception yields
            // false.
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(data.toByteArray())
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
