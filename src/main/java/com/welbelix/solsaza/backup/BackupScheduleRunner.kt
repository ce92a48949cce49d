/*
 * Performs one backup attempt. It resolves the app registry and the persisted SAF folder, checks
 * whether a backup is due, then builds the backup JSON, encrypts it into a zip with the master
 * password and writes it to the folder. Write results go into the registry keys for last time,
 * status and error. The attempt is reported as an Outcome, which the worker turns into retry,
 * failure or success. toSafBackupRunResult maps the same Outcome to the shared result type.
 */
package com.welbelix.solsaza.backup

import android.content.Context
import com.welbelix.solsaza.SolsaZaApp
import com.welbelix.solsaza.security.ExportEncryption
import com.solsaza.logic.backup.BackupScheduleEngine
import com.solsaza.logic.backup.PortableBackupWriter
import com.solsaza.logic.backup.SafBackupRunResult
import com.solsaza.security.VaultSecurity

object BackupScheduleRunner {

    sealed class Outcome {
        data object Success : Outcome()
        data object SkippedNotDue : Outcome()
        data object MissingSafFolder : Outcome()
        data object MissingPassword : Outcome()
        /**
         * transient is true for write failures and thrown errors. It is false for the
         * not-ready-app case.
         */
        data class Failed(
            val message: String,
            val transient: Boolean = false,
        ) : Outcome()
    }

    fun toSafBackupRunResult(outcome: Outcome): SafBackupRunResult =
        when (outcome) {
            // A not-due skip maps to the same Success as a completed backup, so callers of the
            // shared type cannot tell them apart.
            Outcome.Success,
            Outcome.SkippedNotDue,
            -> SafBackupRunResult.Success
            Outcome.MissingSafFolder -> SafBackupRunResult.MissingFolder
            Outcome.MissingPassword -> SafBackupRunResult.MissingMasterPassword
            is Outcome.Failed -> SafBackupRunResult.Failed
        }

    fun run(context: Context, force: Boolean = false): Outcome {
        val app = context.applicationContext as? SolsaZaApp
            ?: return Outcome.Failed("App not ready", transient = false)
        val registry = app.registryManager
        val treeUri = SafBackupTarget.loadPersistedUri(registry)
            ?: return Outcome.MissingSafFolder

        val frequency = BackupScheduleEngine.parseFrequency(
            registry.loadData("BACKUP_FREQ"),
        )
        // A missing or non-numeric timestamp becomes 0, and that value is passed to the engine as
        // the last backup time.
        val lastAt = registry.loadData("ST_LAST_BACKUP_AT_MS")?.toLongOrNull() ?: 0L
        val now = BackupScheduleEngine.nowEpochMs()
        // force bypasses only the due check. A missing folder or password still stops the run.
        if (!force && !BackupScheduleEngine.shouldRunScheduledBackup(now, lastAt, frequency)) {
            return Outcome.SkippedNotDue
        }

        return try {
            val password = VaultSecurity.masterPasswordForProtectedExport()
                ?: return Outcome.MissingPassword
            val json = PortableBackupWriter.buildBackupJson(registry)
            val encrypted = ExportEncryption.encryptUtf8StringToPortableZipFile(
                plainText = json,
                password = password.toCharArray(),
            )
            val baseName = PortableBackupWriter.portableBaseName(registry)
            val written = SafBackupTarget.writeBytes(
                context = context,
                uri = treeUri,
                fileName = "$baseName.zip",
                bytes = encrypted,
            )
            // Only a successful write advances ST_LAST_BACKUP_AT_MS, so the next due check still
            // compares against the last good backup.
            if (!written) {
                registry.saveData("ST_LAST_BACKUP_STATUS", "FAILED")
                registry.saveData("ST_LAST_BACKUP_ERROR", "Could not write backup file")
                Outcome.Failed("Could not write backup file", transient = true)
            } else {
                // The stored time is the now read before the backup started, not the time the
                // write finished.
                registry.saveData("ST_LAST_BACKUP_AT_MS", now.toString())
                registry.saveData("ST_LAST_BACKUP_STATUS", "SUCCESS")
                registry.saveData("ST_LAST_BACKUP_ERROR", "")
                Outcome.Success
            }
        } catch (t: Throwable) {
            registry.saveData("ST_LAST_BACKUP_STATUS", "FAILED")
            // The stored error text is capped at 200 characters.
            registry.saveData(
                "ST_LAST_BACKUP_ERROR",
                (t.message ?: "").take(200),
            )
            // A null or blank message falls back to the generic text. For example, an exception
            // with an empty message stores an empty error but reports "Backup failed".
            Outcome.Failed(t.message?.ifBlank { null } ?: "Backup failed", transient = true)
        }
    }
}
