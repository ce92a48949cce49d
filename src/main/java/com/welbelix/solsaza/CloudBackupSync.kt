/*
 * Drives a status string through a manual backup: Syncing…, a 1.5-second wait, the backup, then
 * Ready plus a toast.
 */
package com.welbelix.solsaza

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.solsaza.logic.BackupRoutine

import kotlinx.coroutines.delay

internal suspend fun runCloudBackupSync(
    backupRoutine: BackupRoutine,
    context: Context,
    syncStatus: MutableState<String>,
) {
    syncStatus.value = "Syncing…"
    delay(1_500)
    backupRoutine.createManualBackup()
    // If createManualBackup throws, the status stays at Syncing and no toast is shown.
    syncStatus.value = "Ready"
    Toast.makeText(context, "Cloud sync finished.", Toast.LENGTH_SHORT).show()
}
