package com.solsaza.logic.core

import com.solsaza.logic.ClientManager
import com.solsaza.logic.LocalAuditLog
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.logic.export.BackupRegistryExportFilter
import com.solsaza.logic.export.ExportEngine
import com.solsaza.logic.export.JobPhotoPortableBackup

/**
 * Restores a backup payload.
 * - Reads appointments from the backup clients (via [RestoreHealthProbe]) for a health check.
 * - Applies only registry keys allowed on restore (see [BackupRegistryExportFilter]).
 * - Re-creates expenses, active tasks, item catalog and job photos when present; archives are added to existing rows.
 * - Merges restored clients with existing rows.
 * - Reloads in-memory singletons from storage.
 */
object RestoreEngine {

    private fun skipRegistryKeyOnRestore(key: String): Boolean =
        !BackupRegistryExportFilter.mayApplyOnRestore(key)

    /** Appointments carried inside a backup JSON (same mapping as health check). */
    fun restoredAppointmentsFromBackupJson(jsonString: String): List<IndAppointment> {
        // A payload that fails to decode gives an empty list rather than an error.
        val payload = ExportEngine.decodeBackupPayload(jsonString).getOrNull() ?: return emptyList()
        return RestoreHealthProbe.appointmentsFromBackupClients(payload.clients)
    }

    fun restoreFromBackup(
        jsonString: String,
        registry: RegistryManager,
        currentAppointments: List<IndAppointment>,
        forceDespiteConflicts: Boolean = false,
        onResult: (RestoreResult) -> Unit
    ) {
        try {
            // A decode failure is logged and reported before anything is written. The return exits
            // restoreFromBackup itself.
            val payload = ExportEngine.decodeBackupPayload(jsonString).getOrElse { e ->
                LocalAuditLog.append(registry, "RESTORE_FAILED", e.message ?: "unknown")
                onResult(
                    RestoreResult.Error(
                        e.message ?: "Restore couldn’t finish. Try another backup file, restart the app, or restore from Data Manager."
                    )
                )
                return
            }

            val restored = RestoreHealthProbe.appointmentsFromBackupClients(payload.clients)
            // The check runs before any write, so a blocked restore leaves storage unchanged.
            val health = HealthCheckEngine.runPreRestoreCheck(restored, currentAppointments)

            // Forcing skips the block, but the health report is still passed back in Success.
            if (!health.isSafeToProceed && !forceDespiteConflicts) {
                LocalAuditLog.append(registry, "RESTORE_BLOCKED", "health_check conflicts=${health.conflictCount}")
                onResult(RestoreResult.Blocked(health))
                return
            }

            // Apply only registry keys the export filter allows on restore.
            payload.registrySettings.forEach { (key, value) ->
                if (!skipRegistryKeyOnRestore(key)) {
                    registry.saveData(key, value)
                }
            }

            // Clients are merged with stored rows instead of being replaced.
            val existing = registry.loadClients()
            val mergedClients = ClientRestoreMerge.mergeClients(existing, payload.clients)
            registry.saveClients(mergedClients)

            // Empty lists are skipped so a backup lacking them does not wipe current data.
            // Non-empty live lists replace the stored ones.
            if (payload.liveExpenses.isNotEmpty()) {
                registry.saveExpenses(payload.liveExpenses)
            }
            if (payload.liveTasks.isNotEmpty()) {
                registry.saveTasks(payload.liveTasks)
            }
            if (payload.itemCatalog.isNotEmpty()) {
                registry.saveItemCatalog(payload.itemCatalog)
            }
            if (payload.jobPhotoBlobs.isNotEmpty()) {
                JobPhotoPortableBackup.restoreBlobs(payload.jobPhotoBlobs)
            }
            // Add archives from backup on top of current rows, keeping the first entry per id.
            if (payload.archivedExpenses.isNotEmpty()) {
                val mergedExp = registry.loadExpenses() + payload.archivedExpenses
                registry.saveExpenses(mergedExp.distinctBy { it.id })
            }
            if (payload.archivedTasks.isNotEmpty()) {
                val mergedTasks = registry.loadTasks() + payload.archivedTasks
                registry.saveTasks(mergedTasks.distinctBy { it.id })
            }

            // Singletons reload only after every write, so they see the restored state.
            ClientManager.refreshFromStorage()
            ProfileManager.reloadFromRegistry()
            ClientManager.itemCatalogManager?.refreshFromStorage()

            LocalAuditLog.append(
                registry,
                "RESTORE_OK",
                "clients=${payload.clients.size} merged=${mergedClients.size} expenses=${payload.liveExpenses.size} tasks=${payload.liveTasks.size}"
            )
            onResult(RestoreResult.Success(health))
        } catch (e: Exception) {
            LocalAuditLog.append(registry, "RESTORE_FAILED", e.message ?: "UNKNOWN_RESTORE_ERROR")
            onResult(RestoreResult.Error(e.message ?: "UNKNOWN_RESTORE_ERROR"))
        }
    }
}
