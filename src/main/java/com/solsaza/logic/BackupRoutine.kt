/*
 * Builds a JSON backup or a CSV export from the data held by RegistryManager and writes it through
 * FileRegistry. The JSON path flushes pending saves and then loads clients. It keeps only the
 * String-valued settings and passes them through the portable filter. Those settings go to
 * ExportEngine along with expenses, tasks, the item catalog and job photos taken from the same
 * client list. Manual backup and CSV export each build a payload, name it with a timestamp, save
 * it, log an audit entry, and return the name and payload. The portable base name is built on its
 * own from the system clock, to the millisecond.
 */
package com.solsaza.logic

import com.solsaza.getCurrentTimestamp
import com.solsaza.logic.export.BackupRegistryExportFilter
import com.solsaza.logic.export.ExportEngine
import com.solsaza.logic.export.JobPhotoPortableBackup
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Uses [RegistryExporter] for CSV and [ExportEngine] for JSON; file I/O only
 * through [FileRegistry].
 */
class BackupRoutine(private val manager: RegistryManager, private val fileRegistry: FileRegistry) {

    /**
     * Compiles all active data streams into a JSON backup payload (in-memory).
     */
    fun buildBackupJsonPayload(): String {
        // Flushed before any load so the payload is built after queued saves have been written.
        fileRegistry.flushPendingSaves()
        // Loaded once and reused for the photo blobs below, so the photos and client records come
        // from the same list.
        val clients = manager.loadClients()
        // Non-String values are dropped first, so the cast in mapValues cannot fail.
        val settings = BackupRegistryExportFilter.filterForPortableExport(
            manager.getAllData().filterValues { it is String }.mapValues { it.value as String },
        )
        // The result is held only in memory; nothing is written here.
        return ExportEngine.createBackupPayload(
            settings = settings,
            clients = clients,
            liveExpenses = manager.loadExpenses(),
            liveTasks = manager.loadTasks(),
            itemCatalog = manager.loadItemCatalog(),
            jobPhotoBlobs = com.solsaza.logic.export.JobPhotoPortableBackup.collectFromClients(clients),
        )
    }

    /**
     * Builds the CSV export through [RegistryExporter].
     */
    fun buildCsvPayload(): String {
        return RegistryExporter(manager).exportToCSV()
    }

    /**
     * Writes a JSON backup file through [FileRegistry].
     * Returns [fileName] and UTF-8 [payload].
     */
    fun createManualBackupReturningPayload(): Pair<String, String> {
        val payload = buildBackupJsonPayload()
        val timestamp = getCurrentTimestamp()
        // The name carries no extension.
        val fileName = "N78_BACKUP_$timestamp"

        // Saved before the audit entry; if saveData throws, nothing is logged or returned.
        fileRegistry.saveData(fileName, payload)
        LocalAuditLog.append(manager, "BACKUP_CREATED", fileName)
        return fileName to payload
    }

    /**
     * The same as the method above, but the payload is discarded.
     */
    fun createManualBackup(): String = createManualBackupReturningPayload().first

    /**
     * Returns [fileName] and CSV [payload].
     */
    fun exportToCsvReturningPayload(): Pair<String, String> {
        val csvData = buildCsvPayload()
        val timestamp = getCurrentTimestamp()
        val baseName = "N78_EXPORT_$timestamp"

        // Same order as the backup: save, then audit, then return.
        fileRegistry.saveData(baseName, csvData)
        LocalAuditLog.append(manager, "CSV_EXPORT_CREATED", baseName)
        return baseName to csvData
    }

    fun exportToCSV(): String = exportToCsvReturningPayload().first

    /**
     * Base filename (no extension) for a portable full backup.
     */
    fun portableBackupFileBaseName(): String {
        // Going through epoch milliseconds drops any sub-millisecond precision from the clock
        // reading.
        val instant = Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds())
        val ldt = instant.toLocalDateTime(TimeZone.currentSystemDefault())
        // For example, 45_678_901 ns gives 45 ms, which is padded to "045".
        val ms = ldt.nanosecond / 1_000_000
        // The month ordinal is zero-based, hence the +1. The result has the shape
        // yyyyMMdd_HHmmss_SSS in the device's local time zone.
        val core = "${ldt.year}${(ldt.month.ordinal + 1).pad2()}${ldt.day.pad2()}_${ldt.hour.pad2()}${ldt.minute.pad2()}${ldt.second.pad2()}_${ms.pad3()}"
        return "N78_BACKUP_PORTABLE_$core"
    }

    /**
     * Pads on the left only; a value with more digits stays unchanged.
     */
    private fun Int.pad2(): String = toString().padStart(2, '0')
    private fun Int.pad3(): String = toString().padStart(3, '0')
}
