/*
 * Serializes settings and clients through ExportEngine and saves the payload under a
 * VAULT_SNAPSHOT_ key with the current timestamp appended. It returns that key so the caller can
 * find the snapshot later.
 */
package com.solsaza.logic.core

import com.solsaza.getCurrentTimestamp
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.FileRegistry
import com.solsaza.logic.export.ExportEngine

object VaultManager {

    fun createSafetySnapshot(
        fileRegistry: FileRegistry,
        settings: Map<String, String>,
        clients: List<BusinessClient>
    ): String {
        val payload = ExportEngine.createBackupPayload(settings, clients)
        val timestamp = getCurrentTimestamp()
        val fileName = "VAULT_SNAPSHOT_${timestamp}"

        fileRegistry.saveData(fileName, payload)
        return fileName
    }
}
