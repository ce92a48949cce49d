package com.solsaza.logic.backup

import com.solsaza.logic.BackupRoutine
import com.solsaza.logic.RegistryManager

/**
 * Builds a portable backup payload and its file base name.
 */
object PortableBackupWriter {
    /**
     * Each call builds a fresh BackupRoutine over the registry's own fileRegistry; nothing is kept
     * between calls.
     */
    fun buildBackupJson(registryManager: RegistryManager): String =
        BackupRoutine(registryManager, registryManager.fileRegistry).buildBackupJsonPayload()

    fun portableBaseName(registryManager: RegistryManager): String =
        BackupRoutine(registryManager, registryManager.fileRegistry).portableBackupFileBaseName()
}
