/*
 * Lists, reads and deletes auto-backup files in the vault directory that VaultPaths resolves under
 * the app's files directory.
 */
package com.welbelix.solsaza.platform

import android.content.Context
import java.io.File

class AndroidVaultBrowser(private val context: Context) {
    
    fun getVaultFiles(): List<File> {
        val vaultDir = VaultPaths.resolveVaultDir(context.filesDir)
        if (!vaultDir.exists()) return emptyList()
        val files = vaultDir.listFiles() ?: return emptyList()
        // Newest first by modification time; subdirectories and names VaultPaths rejects are
        // skipped.
        return files
            .filter { it.isFile && VaultPaths.isAutoBackupFile(it.name) }
            .sortedByDescending { it.lastModified() }
    }
    
    fun readVaultFile(file: File): String {
        return try {
            // Read failures return an empty string.
            file.readText()
        } catch (_: Exception) { "" }
    }

    fun deleteVaultFile(file: File): Boolean {
        return file.delete()
    }
}
