/*
 * Sets the vault directory and auto-backup file names under a base directory. It moves an
 * older-named directory into place on first use and recognizes both the current and the older
 * backup prefixes.
 */
package com.welbelix.solsaza.platform

import java.io.File

object VaultPaths {
    const val DIR_NAME = "IND_Vault"
    const val AUTO_BACKUP_PREFIX = "IND_AUTO_BACKUP_"
    /** Pre-rename names on disk; still migrated or recognized below. */
    private const val LEGACY_DIR_NAME = "PB9_Vault"
    private const val LEGACY_AUTO_BACKUP_PREFIX = "PB9_AUTO_BACKUP_"

    fun resolveVaultDir(filesDir: File): File {
        val newDir = File(filesDir, DIR_NAME)
        val legacy = File(filesDir, LEGACY_DIR_NAME)
        // Migration runs only while the new directory is absent, so an existing new directory
        // always takes priority over a legacy one.
        if (!newDir.exists() && legacy.exists()) {
            legacy.renameTo(newDir)
        }
        if (!newDir.exists()) newDir.mkdirs()
        return newDir
    }

    fun isAutoBackupFile(name: String): Boolean =
        name.startsWith(AUTO_BACKUP_PREFIX) || name.startsWith(LEGACY_AUTO_BACKUP_PREFIX)

    fun newAutoBackupFileName(timestamp: String): String =
        "$AUTO_BACKUP_PREFIX$timestamp.json"
}
