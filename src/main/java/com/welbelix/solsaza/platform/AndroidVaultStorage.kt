/*
 * Saves a JSON payload as a timestamped auto-backup file in the vault directory and returns that
 * file.
 */
package com.welbelix.solsaza.platform

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AndroidVaultStorage(
    private val context: Context,
) {
    fun commitToVault(jsonPayload: String): File {
        val dir = VaultPaths.resolveVaultDir(context.filesDir)
        // Names repeat within one second, and writeText then overwrites the earlier backup.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(dir, VaultPaths.newAutoBackupFileName(timestamp))
        file.writeText(jsonPayload)
        return file
    }
}
