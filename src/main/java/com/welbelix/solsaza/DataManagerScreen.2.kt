package com.welbelix.solsaza

import android.net.Uri
import androidx.core.content.ContextCompat
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.core.HealthReport
import com.solsaza.ui.PlatformEnvironment
import java.io.File
import kotlinx.coroutines.launch

/**
 * Each read/write pair below is a plain pass-through to the state's value; a write notifies
 * Compose readers of that state, and nothing else happens.
 */
private fun readFiles(state: androidx.compose.runtime.MutableState<List<java.io.File>>): List<java.io.File> = state.value
private fun writeFiles(state: androidx.compose.runtime.MutableState<List<java.io.File>>, value: List<java.io.File>) { state.value = value }
/**
 * The tick uses MutableIntState, so it is read and written through intValue rather than value.
 */
private fun readDataRefreshTick(state: androidx.compose.runtime.MutableIntState): Int = state.intValue
private fun writeDataRefreshTick(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private fun readPendingRestoreData(state: androidx.compose.runtime.MutableState<String?>): String? = state.value
private fun writePendingRestoreData(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun readPendingRestoreFile(state: androidx.compose.runtime.MutableState<java.io.File?>): java.io.File? = state.value
private fun writePendingRestoreFile(state: androidx.compose.runtime.MutableState<java.io.File?>, value: java.io.File?) { state.value = value }
private fun readShowRestoreAuth(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowRestoreAuth(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRestorePasswordField(state: androidx.compose.runtime.MutableState<InputFieldState>): InputFieldState = state.value
private fun writeRestorePasswordField(state: androidx.compose.runtime.MutableState<InputFieldState>, value: InputFieldState) { state.value = value }
private fun readRestorePasswordVisible(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeRestorePasswordVisible(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readShowHealthCheck(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowHealthCheck(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readHealthReport(state: androidx.compose.runtime.MutableState<HealthReport?>): HealthReport? = state.value
private fun writeHealthReport(state: androidx.compose.runtime.MutableState<HealthReport?>, value: HealthReport?) { state.value = value }
private fun readShowRestoreConflictConfirm(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowRestoreConflictConfirm(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRestoreDespiteConflicts(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeRestoreDespiteConflicts(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPendingCalendarReadOp(state: androidx.compose.runtime.MutableState<PendingCalendarReadOp?>): PendingCalendarReadOp? = state.value
private fun writePendingCalendarReadOp(state: androidx.compose.runtime.MutableState<PendingCalendarReadOp?>, value: PendingCalendarReadOp?) { state.value = value }
private fun readShowCalendarReadRationale(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowCalendarReadRationale(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readExportFormatChoiceFor(state: androidx.compose.runtime.MutableState<DataManagerEncryptedExportPrompt?>): DataManagerEncryptedExportPrompt? = state.value
private fun writeExportFormatChoiceFor(state: androidx.compose.runtime.MutableState<DataManagerEncryptedExportPrompt?>, value: DataManagerEncryptedExportPrompt?) { state.value = value }
private fun readUnencryptedExportWarningFor(state: androidx.compose.runtime.MutableState<DataManagerEncryptedExportPrompt?>): DataManagerEncryptedExportPrompt? = state.value
private fun writeUnencryptedExportWarningFor(state: androidx.compose.runtime.MutableState<DataManagerEncryptedExportPrompt?>, value: DataManagerEncryptedExportPrompt?) { state.value = value }
private fun readShowMasterPasswordSetup(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowMasterPasswordSetup(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPendingEncryptedExportWhich(state: androidx.compose.runtime.MutableState<DataManagerEncryptedExportPrompt?>): DataManagerEncryptedExportPrompt? = state.value
private fun writePendingEncryptedExportWhich(state: androidx.compose.runtime.MutableState<DataManagerEncryptedExportPrompt?>, value: DataManagerEncryptedExportPrompt?) { state.value = value }
private fun readPendingAccountantExportPassword(state: androidx.compose.runtime.MutableState<String?>): String? = state.value
private fun writePendingAccountantExportPassword(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun readPendingEncryptedRestoreBytes(state: androidx.compose.runtime.MutableState<ByteArray?>): ByteArray? = state.value
private fun writePendingEncryptedRestoreBytes(state: androidx.compose.runtime.MutableState<ByteArray?>, value: ByteArray?) { state.value = value }
private fun readShowRestoreExportPassword(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowRestoreExportPassword(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPendingAccountantSuggestedFileName(state: androidx.compose.runtime.MutableState<String?>): String? = state.value
private fun writePendingAccountantSuggestedFileName(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun readPendingAccountantSnapshot(state: androidx.compose.runtime.MutableState<AccountantExportSnapshot?>): AccountantExportSnapshot? = state.value
private fun writePendingAccountantSnapshot(state: androidx.compose.runtime.MutableState<AccountantExportSnapshot?>, value: AccountantExportSnapshot?) { state.value = value }
private fun readAccountantPeriodPreset(state: androidx.compose.runtime.MutableState<AccountantPeriodPreset>): AccountantPeriodPreset = state.value
private fun writeAccountantPeriodPreset(state: androidx.compose.runtime.MutableState<AccountantPeriodPreset>, value: AccountantPeriodPreset) { state.value = value }
private fun readAccountantCustomFrom(state: androidx.compose.runtime.MutableState<String>): String = state.value
private fun writeAccountantCustomFrom(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun readAccountantCustomTo(state: androidx.compose.runtime.MutableState<String>): String = state.value
private fun writeAccountantCustomTo(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun readDataFilesHelpSheet(state: androidx.compose.runtime.MutableState<Pair<String, String>?>): Pair<String, String>? = state.value
private fun writeDataFilesHelpSheet(state: androidx.compose.runtime.MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }
private fun readShowWipeThenInjectConfirm(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowWipeThenInjectConfirm(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readStressInjectRunning(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeStressInjectRunning(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

// Takes and clears the pending accountant export state, then writes the encrypted pack to the picked uri.
private fun exportAccountantEncrypted(
    env: PlatformEnvironment,
    scope: kotlinx.coroutines.CoroutineScope,
    pendingAccountantExportPassword: androidx.compose.runtime.MutableState<String?>,
    pendingAccountantSuggestedFileName: androidx.compose.runtime.MutableState<String?>,
    pendingAccountantSnapshot: androidx.compose.runtime.MutableState<AccountantExportSnapshot?>,
    context: android.content.Context,
    registryManager: RegistryManager,
    includeQuickBooksInAccountantPack: Boolean,
    uri: Uri?
) {
    // All three pending values are read before any is cleared, so the launched work below uses
    // these locals rather than the states, which are already null by then.
    val pwdSnapshot = readPendingAccountantExportPassword(pendingAccountantExportPassword)
    val nameSnapshot = readPendingAccountantSuggestedFileName(pendingAccountantSuggestedFileName)
    val exportSnap = readPendingAccountantSnapshot(pendingAccountantSnapshot)
    // Clearing happens before the uri check, so cancelling the picker also discards the held
    // password and snapshot; a later export must collect them again.
    writePendingAccountantExportPassword(pendingAccountantExportPassword, null)
    writePendingAccountantSuggestedFileName(pendingAccountantSuggestedFileName, null)
    writePendingAccountantSnapshot(pendingAccountantSnapshot, null)
    // A null uri means no destination was picked; nothing is written and no error is shown.
    if (uri == null) return
    // Both the password and the snapshot are required, but the suggested name may be null and is
    // passed through as is.
    if (pwdSnapshot != null && exportSnap != null) {
        scope.launch { accountantEncryptedLauncher(context, nameSnapshot, uri, pwdSnapshot, registryManager, exportSnap, includeQuickBooksInAccountantPack) }
    } else {
        env.showErrorDialog(
            "Export Failed",
            "Couldn’t build the accountant ZIP. Try again with fewer quotes or more free space."
        )
    }
}

// Takes and clears the pending accountant export state, then writes the plain ZIP to the picked uri.
private fun exportAccountantPlain(
    env: PlatformEnvironment,
    scope: kotlinx.coroutines.CoroutineScope,
    pendingAccountantSuggestedFileName: androidx.compose.runtime.MutableState<String?>,
    pendingAccountantSnapshot: androidx.compose.runtime.MutableState<AccountantExportSnapshot?>,
    context: android.content.Context,
    registryManager: RegistryManager,
    includeQuickBooksInAccountantPack: Boolean,
    uri: Uri?
) {
    // Read-then-clear as in the encrypted path, so a cancelled picker leaves no stale snapshot
    // behind for the next export.
    val nameSnapshot = readPendingAccountantSuggestedFileName(pendingAccountantSuggestedFileName)
    val exportSnap = readPendingAccountantSnapshot(pendingAccountantSnapshot)
    writePendingAccountantSuggestedFileName(pendingAccountantSuggestedFileName, null)
    writePendingAccountantSnapshot(pendingAccountantSnapshot, null)
    if (uri == null) return
    // Without a snapshot there is nothing to pack, so this reports an error and stops instead of
    // launching.
    if (exportSnap == null) {
        env.showErrorDialog(
            "Export Failed",
            "Couldn’t build the accountant ZIP. Try again with fewer quotes or more free space."
        )
        return
    }
    // The launched work captures the local snapshot and name, not the state holders, so later
    // writes to those states do not affect this export.
    scope.launch { accountantPlainZipLauncher(context, nameSnapshot, uri, registryManager, exportSnap, includeQuickBooksInAccountantPack) }
}
/**
 * Reloads the listing and bumps the tick on every call, even when the file list is unchanged, so
 * anything keyed on the tick runs again.
 */
fun refreshData(dataDir: File, files: androidx.compose.runtime.MutableState<List<File>>, dataRefreshTick: androidx.compose.runtime.MutableIntState) {
    writeFiles(files, sortedBackupFiles(dataDir))
    // The tick only ever grows by one per refresh; its value carries no meaning beyond changing.
    writeDataRefreshTick(dataRefreshTick, readDataRefreshTick(dataRefreshTick) + 1)
}

/**
 * This checks the grant at call time only; a grant can be revoked later, so callers check again
 * before each read.
 */
private fun hasCalendarReadPermission(context: android.content.Context): Boolean {
    return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
}

/**
 * Newest first by modification time, with ties broken by name descending. For example, "b" and "a"
 * with equal times list as b, a.
 */
private fun sortedBackupFiles(dataDir: File): List<File> =
    dataDir.listFiles()?.toList()?.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name }) ?: emptyList()
