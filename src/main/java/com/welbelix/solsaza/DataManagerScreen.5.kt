package com.welbelix.solsaza

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.withValue
import com.solsaza.security.VaultSecurity
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.PlatformEnvironment
import java.io.File

// Restore-authorisation and restore-conflict buttons, and the callback that removes a file
// and refreshes the data list.

@Composable
internal fun RestoreAuthConfirmButton(
    env: PlatformEnvironment,
    context: Context,
    activity: Activity,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingRestoreFile: MutableState<File?>,
    restorePasswordField: MutableState<InputFieldState>,
    showRestoreAuth: MutableState<Boolean>,
    restorePasswordVisible: MutableState<Boolean>,
    pendingEncryptedRestoreBytes: MutableState<ByteArray?>,
    showRestoreExportPassword: MutableState<Boolean>,
    pendingRestoreData: MutableState<RestoreData?>,
    healthReport: MutableState<DataHealthReport?>,
    showHealthCheck: MutableState<Boolean>,
    pendingCalendarReadOp: MutableState<(() -> Unit)?>,
    showCalendarReadRationale: MutableState<Boolean>
) {
    // The backup password is checked before any restore work starts. With no pending file, the
    // click does nothing.
    Button(
        onClick = {
            val f = pendingRestoreFile.value ?: return@Button
            val pin = restorePasswordField.value.value
            if (VaultSecurity.validateBackupPassword(pin).not()) {
                // On a wrong code, the dialog, typed code and pending file are all kept, so the
                // user can retry without picking the file again.
                env.showErrorDialog("Unauthorized", "That code didn\u2019t match. Try again.")
                return@Button
            }
            startRestoreFromPickedFile(env, showRestoreAuth, pendingRestoreFile, restorePasswordField, restorePasswordVisible, pendingEncryptedRestoreBytes, showRestoreExportPassword, pendingRestoreData, context, healthReport, showHealthCheck, activity, calendarReadPermissionLauncher, pendingCalendarReadOp, showCalendarReadRationale, f)
        },
        colors = SolsaZaFilledPrimaryButtonColors()
    ) {
        restoreAuthConfirmLabel()
    }
}

@Composable
internal fun RestoreAuthCancelButton(
    showRestoreAuth: MutableState<Boolean>,
    pendingRestoreFile: MutableState<File?>,
    restorePasswordField: MutableState<InputFieldState>,
    restorePasswordVisible: MutableState<Boolean>
) {
    // Cancel drops the pending file, blanks the code and hides it, so the next prompt opens empty
    // and masked.
    Button(
        onClick = {
            showRestoreAuth.value = false
            pendingRestoreFile.value = null
            restorePasswordField.value = restorePasswordField.value.withValue("")
            restorePasswordVisible.value = false
        },
        colors = SolsaZaFilledPrimaryButtonColors()
    ) { restoreAuthCancelLabel() }
}

@Composable
internal fun RestoreConflictConfirmButton(
    context: Context,
    activity: Activity,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    registryManager: RegistryManager,
    dataDir: File,
    onRestoreComplete: () -> Unit,
    env: PlatformEnvironment,
    showRestoreConflictConfirm: MutableState<Boolean>,
    restoreDespiteConflicts: MutableState<Boolean>,
    pendingRestoreData: MutableState<RestoreData?>,
    showHealthCheck: MutableState<Boolean>,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    pendingCalendarReadOp: MutableState<(() -> Unit)?>,
    showCalendarReadRationale: MutableState<Boolean>
) {
    // The flag is set to true before performRestoreFromPending is called, because that call
    // receives this same state. The dialog is closed first.
    Button(
        onClick = {
            showRestoreConflictConfirm.value = false
            restoreDespiteConflicts.value = true
            performRestoreFromPending(context, registryManager, pendingRestoreData, restoreDespiteConflicts, onRestoreComplete, env, showHealthCheck, showRestoreConflictConfirm, dataDir, files, dataRefreshTick, activity, calendarReadPermissionLauncher, pendingCalendarReadOp, showCalendarReadRationale)
        },
        colors = SolsaZaFilledPrimaryButtonColors()
    ) { restoreConflictConfirmLabel() }
}

@Composable
internal fun RestoreConflictCancelButton(showRestoreConflictConfirm: MutableState<Boolean>) {
    // This only hides the dialog. pendingRestoreData and restoreDespiteConflicts are left
    // unchanged.
    Button(
        onClick = { showRestoreConflictConfirm.value = false },
        colors = SolsaZaFilledPrimaryButtonColors()
    ) { restoreConflictCancelLabel() }
}

/**
 * Deletes a file or folder, refreshes the data list and reports the result in a toast.
 */
private fun removeFileAndRefresh(
    context: Context,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    file: File
) {
    val ok = deletePathRecursiveBestEffort(file)
    // Refresh runs even when deletion fails, because a best-effort recursive delete may have
    // removed part of a folder, so the list must match what is left on disk.
    refreshData(dataDir, files, dataRefreshTick)
    if (ok) {
        Toast.makeText(context, "File removed.", Toast.LENGTH_SHORT).show()
    } else {
        // The failure message is longer, so it uses LENGTH_LONG.
        Toast.makeText(
            context,
            "Couldn’t remove that item. If it is a folder, something inside may still be in use—try again after closing other apps.",
            Toast.LENGTH_LONG
        ).show()
    }
}
