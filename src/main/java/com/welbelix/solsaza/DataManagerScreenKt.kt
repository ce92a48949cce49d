package com.welbelix.solsaza

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.welbelix.solsaza.platform.CreateZipDocumentWithDocumentsHint
import com.welbelix.solsaza.security.ExportEncryption
import com.welbelix.solsaza.ui.HealthCheckDialog
import com.welbelix.solsaza.ui.RestoreExportPasswordDialog
import com.welbelix.solsaza.ui.groupedSurface
import com.welbelix.solsaza.ui.security.SecureWindowEffect
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.logic.BackupRoutine
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.FileRegistry
import com.solsaza.logic.core.HealthReport
import com.solsaza.logic.export.QuickBooksFeatureGate
import com.solsaza.logic.withValue
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.SafetyActionOrchestrator
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onStressInjectComplete defaults to onRestoreComplete, so callers that pass neither get the same
 * no-op for both.
 */
@Composable
fun DataManagerScreen(
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    userTier: UserTier,
    onRestoreComplete: () -> Unit = {},
    onStressInjectComplete: () -> Unit = onRestoreComplete
) {
    SecureWindowEffect()
    val env = LocalEnv.current
    val context = LocalContext.current
    val accountantExportsVisible =
        FeatureManager.isFeatureEnabled(P9Feature.TAX_CALCULATION)
    val scope = rememberCoroutineScope()
    val activity = context as? Activity
    val fileRegistry = remember { FileRegistry(context) }
    // The non-null assertion throws if ClientManager.registryManager is unset, so that manager
    // must exist before this screen is composed.
    val registryManager = remember { ClientManager.registryManager!! }
    // This is read from settings on every composition, so a settings change is picked up on the
    // next recomposition.
    val qboInAccountantExport =
        QuickBooksFeatureGate.includeQuickBooksInAccountantZip(registryManager.settings)
    val backupRoutine = remember { BackupRoutine(registryManager, fileRegistry) }
    // The data directory is created once per composition lifetime under filesDir. The import path
    // calls mkdirs again before writing.
    val dataDir = remember {
        context.filesDir.resolve("solsaza").apply { mkdirs() }
    }
    // The file list starts sorted and is replaced with a freshly sorted list after an import, a
    // delete, or the restore helper.
    val filesState = remember { mutableStateOf(dataDir.sortedBackupFiles()) }
    var files by filesState
    val dataRefreshTickState = remember { mutableIntStateOf(0) }
    var dataRefreshTick by dataRefreshTickState
    val pendingRestoreDataState = remember { mutableStateOf<String?>(null) }
    var pendingRestoreData by pendingRestoreDataState
    val pendingRestoreFileState = remember { mutableStateOf<Uri?>(null) }
    var pendingRestoreFile by pendingRestoreFileState
    val showRestoreAuthState = remember { mutableStateOf(false) }
    var showRestoreAuth by showRestoreAuthState
    val restorePasswordFieldState = remember {
        mutableStateOf(
            com.solsaza.logic.InputFieldState(label = "Master password")
        )
    }
    var restorePasswordField by restorePasswordFieldState
    val restorePasswordVisibleState = remember { mutableStateOf(false) }
    var restorePasswordVisible by restorePasswordVisibleState
    val showHealthCheckState = remember { mutableStateOf(false) }
    var showHealthCheck by showHealthCheckState
    val healthReportState = remember { mutableStateOf<HealthReport?>(null) }
    var healthReport by healthReportState
    val showRestoreConflictConfirmState = remember { mutableStateOf(false) }
    var showRestoreConflictConfirm by showRestoreConflictConfirmState
    val restoreDespiteConflictsState = remember { mutableStateOf(false) }
    var restoreDespiteConflicts by restoreDespiteConflictsState
    val pendingCalendarReadOpState = remember { mutableStateOf<PendingCalendarReadOp?>(null) }
    var pendingCalendarReadOp by pendingCalendarReadOpState
    val showCalendarReadRationaleState = remember { mutableStateOf(false) }
    var showCalendarReadRationale by showCalendarReadRationaleState
    val exportFormatChoiceForState = remember { mutableStateOf(DataManagerEncryptedExportPrompt.NONE) }
    var exportFormatChoiceFor by exportFormatChoiceForState
    val unencryptedExportWarningForState = remember {
        mutableStateOf(DataManagerEncryptedExportPrompt.NONE)
    }
    var unencryptedExportWarningFor by unencryptedExportWarningForState
    val showMasterPasswordSetupState = remember { mutableStateOf(false) }
    val pendingEncryptedExportWhichState = remember {
        mutableStateOf(DataManagerEncryptedExportPrompt.NONE)
    }
    val pendingAccountantExportPasswordState = remember { mutableStateOf<String?>(null) }
    var pendingAccountantExportPassword by pendingAccountantExportPasswordState
    val pendingEncryptedRestoreBytesState = remember { mutableStateOf<ByteArray?>(null) }
    var pendingEncryptedRestoreBytes by pendingEncryptedRestoreBytesState
    val showRestoreExportPasswordState = remember { mutableStateOf(false) }
    var showRestoreExportPassword by showRestoreExportPasswordState
    val pendingAccountantSuggestedFileNameState = remember { mutableStateOf<String?>(null) }
    var pendingAccountantSuggestedFileName by pendingAccountantSuggestedFileNameState
    val pendingAccountantSnapshotState = remember { mutableStateOf<String?>(null) }
    var pendingAccountantSnapshot by pendingAccountantSnapshotState
    val accountantPeriodPresetState = remember {
        mutableStateOf(AccountantPeriodPreset.AllTime)
    }
    val accountantPeriodPreset by accountantPeriodPresetState
    val accountantCustomFromState = remember { mutableStateOf("") }
    val accountantCustomFrom by accountantCustomFromState
    val accountantCustomToState = remember { mutableStateOf("") }
    val accountantCustomTo by accountantCustomToState
    val dataFilesHelpSheetState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var dataFilesHelpSheet by dataFilesHelpSheetState
    val showWipeThenInjectConfirmState = remember { mutableStateOf(false) }
    val stressInjectRunningState = remember { mutableStateOf(false) }

    // The date range is re-resolved only when the preset or a custom bound changes.
    val accountantResolvedRange = remember(
        accountantPeriodPreset,
        accountantCustomFrom,
        accountantCustomTo
    ) {
        resolveAccountantExportDateRange(
            accountantPeriodPreset,
            accountantCustomFrom,
            accountantCustomTo
        )
    }
    // The README period label follows both the preset and the range it resolved to.
    val accountantReadmePeriodLabel = remember(accountantPeriodPreset, accountantResolvedRange) {
        accountantExportPeriodLabel(accountantPeriodPreset, accountantResolvedRange)
    }
    // These snapshots reload only when dataRefreshTick changes. Import, delete and restore-related
    // paths bump the tick after they change data.
    val clientsSnapshot = remember(dataRefreshTick) { ClientManager.getAllClients() }
    val expensesSnapshot = remember(dataRefreshTick) {
        ExpenseRegistry(registryManager).getAllEntries()
    }
    // Preview counts recompute when the range changes, or when a tick bump produces new snapshot
    // objects.
    val accountantPreviewCounts = remember(
        clientsSnapshot,
        expensesSnapshot,
        accountantResolvedRange
    ) {
        accountantExportPreviewCounts(
            clientsSnapshot,
            expensesSnapshot,
            accountantResolvedRange
        )
    }

    // When the tax-calculation feature turns off, this clears any open accountant help sheet,
    // format choice or unencrypted-export warning, so none stays up for a hidden section.
    LaunchedEffect(accountantExportsVisible) {
        if (!accountantExportsVisible) {
            // This title must match the accountant help sheet's title exactly, or the sheet is
            // left open.
            if (dataFilesHelpSheet?.first == "For accountant") {
                dataFilesHelpSheet = null
            }
            if (exportFormatChoiceFor == DataManagerEncryptedExportPrompt.ACCOUNTANT_ZIP) {
                exportFormatChoiceFor = DataManagerEncryptedExportPrompt.NONE
            }
            if (unencryptedExportWarningFor == DataManagerEncryptedExportPrompt.ACCOUNTANT_ZIP) {
                unencryptedExportWarningFor = DataManagerEncryptedExportPrompt.NONE
            }
        }
    }

    val accountantEncryptedLauncher = rememberLauncherForActivityResult(
        contract =
            CreateZipDocumentWithDocumentsHint()
    ) { uri: Uri? ->
        if (uri != null) {
            // The backup password is held in state from before the picker opened until the save
            // finishes. Without a pending password the picked uri is not used.
            val pwd = pendingAccountantExportPassword
            if (pwd != null) {
                scope.launch {
                    env.setLoading(true, "Saving password-protected .zip backup…")
                    when (
                        val r =
                            AccountantExportZipBuilder.buildAndWriteToSafUri(
                                context = context,
                                registry = registryManager,
                                backupPasswordChars = pwd.toCharArray(),
                                destUri = uri,
                                suggestedFileName = pendingAccountantSuggestedFileName
                                    ?: "SolsaZa_Accountant_Export.zip",
                                method = AccountantZipBuildMethod.ENCRYPTED_BACKUP,
                                snapshotJson = pendingAccountantSnapshot,
                                includeQuickBooksReport = qboInAccountantExport
                            )
                    ) {
                        is NivTechResult.Success -> {
                            // Loading is turned off before either dialog is shown, on both result
                            // branches.
                            env.setLoading(false, null)
                            env.showInfoDialog(
                                "Accountant Export",
                                "Saved encrypted accountant backup: ${r.value.fileName}"
                            )
                        }

                        is NivTechResult.Failure -> {
                            env.setLoading(false, null)
                            env.showErrorDialog("Export Error", r.error.message)
                        }
                    }
                    // The pending password, name and snapshot are cleared only after the builder
                    // call returns. Its arguments read them first, so clearing earlier would lose
                    // them.
                    pendingAccountantExportPassword = null
                    pendingAccountantSuggestedFileName = null
                    pendingAccountantSnapshot = null
                }
            }
        } else {
            // A cancelled picker (null uri) drops the pending password, name and snapshot, so a
            // later export cannot reuse them.
            pendingAccountantExportPassword = null
            pendingAccountantSuggestedFileName = null
            pendingAccountantSnapshot = null
        }
    }

    val accountantPlainZipLauncher = rememberLauncherForActivityResult(
        contract =
            CreateZipDocumentWithDocumentsHint()
    ) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                env.setLoading(true, "Saving plaintext accountant .zip…")
                when (
                    val r =
                        AccountantExportZipBuilder.buildAndWriteToSafUri(
                            context = context,
                            registry = registryManager,
                            backupPasswordChars = null,
                            destUri = uri,
                            suggestedFileName = pendingAccountantSuggestedFileName
                                ?: "SolsaZa_Accountant_Export.zip",
                            method = AccountantZipBuildMethod.PLAINTEXT_EXPORT,
                            snapshotJson = pendingAccountantSnapshot,
                            includeQuickBooksReport = qboInAccountantExport
                        )
                ) {
                    is NivTechResult.Success -> {
                        env.setLoading(false, null)
                        env.showInfoDialog(
                            "Accountant Export",
                            "Saved plaintext accountant zip. Keep it private!\n${r.value.fileName}"
                        )
                    }

                    is NivTechResult.Failure -> {
                        env.setLoading(false, null)
                        env.showErrorDialog("Export Error", r.error.message)
                    }
                }
                // Name and snapshot are cleared after the save, on both success and failure.
                pendingAccountantSuggestedFileName = null
                pendingAccountantSnapshot = null
            }
        } else {
            pendingAccountantSuggestedFileName = null
            pendingAccountantSnapshot = null
        }
    }

    val calendarReadPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        if (granted) {
            // The pending op is read and cleared before dispatching, so a later permission result
            // cannot replay it.
            val op = pendingCalendarReadOp
            pendingCalendarReadOp = null
            when (op) {
                PendingCalendarReadOp.HEALTH_CHECK -> {
                    runRestoreHealthCheck(
                        context = context,
                        pendingRestoreData = pendingRestoreDataState,
                        healthReport = healthReportState,
                        showHealthCheck = showHealthCheckState
                    )
                }
                PendingCalendarReadOp.RESTORE_CONFIRMED -> {
                    // If the pending data was already dropped, the restore is skipped.
                    val raw = pendingRestoreData ?: return@rememberLauncherForActivityResult
                    val ok = registryManager.loadJsonAndRestore(raw)
                    // The pending JSON is cleared whether or not the restore succeeded. A failed
                    // restore has to start again from file selection.
                    pendingRestoreData = null
                    if (ok) {
                        val conflicts =
                            AppDataComprehensiveRestore.takeLastConflicts()
                        // This flag is reset after every successful restore, so the next restore
                        // starts without conflict consent.
                        restoreDespiteConflicts = false
                        if (conflicts.isNotEmpty()) {
                            env.showInfoDialog(
                                AppDataComprehensiveRestore.CONFLICT_RESTORE_COMPLETE_TITLE,
                                AppDataComprehensiveRestore.formatRestoreSuccessMessage(conflicts)
                            )
                        } else {
                            env.showInfoDialog(
                                "Recovery",
                                "Data restored and locked. Lock screen to see changes."
                            )
                        }
                        // onRestoreComplete is called only on success, after the result dialog has
                        // been requested.
                        onRestoreComplete()
                    } else {
                        env.showErrorDialog(
                            "Recovery Error",
                            "Restore failed. Check your password and file."
                        )
                    }
                }
                else -> Unit
            }
        } else {
            // On denial the pending op is not cleared here.
            env.showErrorDialog(
                "Calendar",
                "Calendar permission was not granted. You can allow access later in system Settings, or remove the calendar file from backup and try again."
            )
        }
    }

    val importBackupLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { pickedUri ->
            scope.launch(Dispatchers.IO) {
                try {
                    // The elvis covers the whole query chain, so a null cursor, an empty cursor, a
                    // missing DISPLAY_NAME column and a null name all end as the same IOException.
                    val fileName =
                        context.contentResolver.query(pickedUri, null, null, null, null)?.use {
                            cursor ->
                            val nameIndex = cursor.getColumnIndex(
                                OpenableColumns.DISPLAY_NAME
                            )
                            if (cursor.moveToFirst() && nameIndex >= 0) {
                                // Keep only the last path segment so the copy stays inside dataDir.
                                cursor.getString(nameIndex)?.let { File(it).name }
                            } else {
                                null
                            }
                        } ?: throw IOException(
                            "Could not read the selected file name."
                        )
                    dataDir.mkdirs()
                    // The copy lands under a temporary ".tmp_<millis>" name first and is renamed
                    // only after the whole stream is written, so a failed or partial copy never
                    // sits under the real backup name in the list.
                    val backupDestinationFile = dataDir.resolve(".tmp_${System.currentTimeMillis()}$fileName")
                    try {
                        context.contentResolver.openInputStream(pickedUri).use { input ->
                            if (input == null) {
                                throw IOException(
                                    "Could not open the selected backup."
                                )
                            }
                            backupDestinationFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                        backupDestinationFile.renameTo(
                            File(dataDir, fileName)
                        )
                    } finally {
                        // This runs on success and failure. After a successful rename the
                        // temporary path no longer exists, so the delete has nothing to remove.
                        // After a failed copy it removes the partial file.
                        backupDestinationFile.delete()
                    }
                } catch (e: IOException) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            e.message
                                ?: "Failed to import backup file.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // Returning here skips the success toast and the list refresh.
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Backup file imported.", Toast.LENGTH_SHORT).show()
                    // Refreshing the file list and bumping the tick makes the client and expense
                    // snapshots reload from the registry.
                    files = dataDir.sortedBackupFiles()
                    dataRefreshTick++
                }
            }
        }
    }
    // Continue keeps pendingCalendarReadOp so the permission result can resume it. Cancel and
    // dismiss drop it, so nothing resumes.
    if (showCalendarReadRationale) {
        AlertDialog(
            onDismissRequest = {
                showCalendarReadRationale = false
                pendingCalendarReadOp = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCalendarReadRationale = false
                        calendarReadPermissionLauncher.launch(Manifest.permission.READ_CALENDAR)
                    }
                ) {
                    Text("Continue")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showCalendarReadRationale = false
                        pendingCalendarReadOp = null
                    }
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Calendar access") },
            text = { Text("Reading the calendar is needed to check and restore this backup.") },
            shape = RoundedCornerShape(16.dp),
            containerColor = groupedSurface
        )
    }

    // The dialog appears only while a file uri is pending. Every close path clears the uri, the
    // typed password and the visibility toggle together.
    if (showRestoreAuth && pendingRestoreFile != null) {
        // The platform default width is turned off, so the 92% width modifier takes effect.
        // imePadding keeps the field above the keyboard.
        AlertDialog(
            onDismissRequest = {
                showRestoreAuth = false
                pendingRestoreFile = null
                restorePasswordField = restorePasswordField.withValue("")
                restorePasswordVisible = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!env.isBiometricAvailable()) {
                            val pwd = restorePasswordField.value
                            // An empty password does nothing and leaves the dialog open.
                            if (pwd.isNotEmpty()) {
                                val chars = pwd.toCharArray()
                                // The file is read before the master password is checked, because
                                // an encrypted export is unlocked by its own backup password, not
                                // the master password.
                                val pendingBytes =
                                    com.solsaza.logic.BackupFileUtils.readBackupBytesCapped(
                                        context,
                                        pendingRestoreFile
                                            ?: return@TextButton
                                    )
                                if (pendingBytes == null) {
                                    // The password chars are zeroed on every exit from this
                                    // branch: unreadable file, encrypted export, and after the
                                    // authentication call.
                                    chars.fill('\u0000')
                                    env.showErrorDialog(
                                        "Restore Error",
                                        "Could not read the selected file."
                                    )
                                    return@TextButton
                                }
                                // An encrypted export skips the master password check. The
                                // master-password dialog closes, its field is cleared, and the
                                // export-password dialog opens holding the raw bytes.
                                if (
                                    ExportEncryption.isEncryptedBytes(pendingBytes)
                                ) {
                                    chars.fill('\u0000')
                                    pendingEncryptedRestoreBytes = pendingBytes
                                    // The restore dialog is torn down before the export-password
                                    // dialog is raised, so the two never show together.
                                    pendingRestoreFile = null
                                    restorePasswordField = restorePasswordField.withValue("")
                                    restorePasswordVisible = false
                                    showRestoreAuth = false
                                    showRestoreExportPassword = true
                                    return@TextButton
                                }
                                val success =
                                    env.authenticateWithMasterPassword(chars)
                                chars.fill('\u0000')
                                if (success) {
                                    val json = try {
                                        val s =
                                            pendingBytes.toString(
                                                Charsets.UTF_8
                                            )
                                        // The decoded text is accepted if it carries the
                                        // encryption marker, or if it starts with "{" or "[" after
                                        // leading whitespace. Anything else counts as an
                                        // unsupported format.
                                        if (
                                            ExportEncryption.hasEncryptionMarker(
                                                s
                                            ) ||
                                            s.trimStart().startsWith("{") ||
                                            s.trimStart().startsWith("[")
                                        ) {
                                            s
                                        } else {
                                            null
                                        }
                                    } finally {
                                        // The byte copy is zeroed in finally whether or not the
                                        // text was accepted. Only the decoded string is carried
                                        // on.
                                        pendingBytes.fill(0)
                                    }
                                    // The uri and field are cleared before the format check, so
                                    // both the error and success branches leave no typed password
                                    // behind.
                                    pendingRestoreFile = null
                                    restorePasswordField = restorePasswordField.withValue("")
                                    restorePasswordVisible = false
                                    // An unsupported file closes the dialog with an error and
                                    // leaves pendingRestoreData unset.
                                    if (json == null) {
                                        showRestoreAuth = false
                                        env.showErrorDialog(
                                            "Restore Error",
                                            "The selected file is not a supported backup format."
                                        )
                                    } else {
                                        pendingRestoreData = json
                                        showRestoreAuth = false
                                        // The HEALTH_CHECK op matches the branch in
                                        // calendarReadPermissionLauncher that runs the health
                                        // check after a grant. The trailing block starts the same
                                        // check on this path.
                                        ensureCalendarReadPermission(
                                            context = context,
                                            activity = activity,
                                            launcher =
                                                calendarReadPermissionLauncher,
                                            pendingOp =
                                                pendingCalendarReadOpState,
                                            showRationale =
                                                showCalendarReadRationaleState,
                                            op = PendingCalendarReadOp.
                                                HEALTH_CHECK
                                        ) {
                                            beginRestoreHealthCheck(
                                                context = context,
                                                pendingRestoreData =
                                                    pendingRestoreDataState,
                                                healthReport =
                                                    healthReportState,
                                                showHealthCheck =
                                                    showHealthCheckState,
                                                activity = activity,
                                                launcher =
                                                    calendarReadPermissionLauncher,
                                                pendingOp =
                                                    pendingCalendarReadOpState,
                                                showRationale =
                                                    showCalendarReadRationaleState
                                            )
                                        }
                                    }
                                } else {
                                    // On a wrong master password the dialog stays open with the
                                    // typed text still in the field.
                                    env.showErrorDialog(
                                        "Auth",
                                        "Invalid master password."
                                    )
                                }
                            }
                        } else {
                            // The uri is copied to a local before the dialog state is cleared. The
                            // biometric callback runs later, after pendingRestoreFile is already
                            // null.
                            val restoreUri = pendingRestoreFile
                            showRestoreAuth = false
                            pendingRestoreFile = null
                            restorePasswordField = restorePasswordField.withValue("")
                            restorePasswordVisible = false
                            env.authenticate(
                                title =
                                    "Restore backup",
                                subtitle =
                                    "Confirm to import and restore this file",
                                onAuthenticated = {
                                    val fileBytes = com.solsaza.logic.BackupFileUtils.readBackupBytesCapped(
                                        context,
                                        restoreUri
                                            ?: return@authenticate
                                    )
                                    if (fileBytes == null) {
                                        env.showErrorDialog(
                                            "Restore Error",
                                            "Could not read the selected file."
                                        )
                                        return@authenticate
                                    }
                                    if (
                                        ExportEncryption.isEncryptedBytes(fileBytes)
                                    ) {
                                        // This is the same handoff as the master-password path,
                                        // plus an info dialog explaining that the export needs its
                                        // backup password.
                                        pendingEncryptedRestoreBytes = fileBytes
                                        pendingRestoreFile = null
                                        restorePasswordField = restorePasswordField.withValue("")
                                        restorePasswordVisible = false
                                        showRestoreAuth = false
                                        showRestoreExportPassword = true
                                        env.showInfoDialog(
                                            "Encrypted Export",
                                            "This export requires its backup password to unlock."
                                        )
                                        return@authenticate
                                    }
                                    val json = try {
                                        val fileText =
                                            fileBytes.toString(Charsets.UTF_8)
                                        fileText.takeIf {
                                            ExportEncryption.hasEncryptionMarker(
                                                it
                                            ) || it.trimStart()
                                                .startsWith(
                                                    "{"
                                                ) || it.trimStart()
                                                .startsWith(
                                                    "["
                                                )
                                        }
                                    } finally {
                                        // The raw bytes are zeroed here too, whether or not the
                                        // text passed the format check.
                                        fileBytes.fill(0)
                                    }
                                    pendingRestoreFile = null
                                    restorePasswordField = restorePasswordField.withValue("")
                                    restorePasswordVisible = false
                                    if (json == null) {
                                        // An unsupported format ends here, before
                                        // pendingRestoreData is set.
                                        showRestoreAuth = false
                                        env.showErrorDialog(
                                            "Restore Error",
                                            "The selected file is not a supported backup format."
                                        )
                                        return@authenticate
                                    }
                                    pendingRestoreData = json
                                    showRestoreAuth = false
                                    ensureCalendarReadPermission(
                                        context = context,
                                        activity = activity,
                                        launcher =
                                            calendarReadPermissionLauncher,
                                        pendingOp =
                                            pendingCalendarReadOpState,
                                        showRationale =
                                            showCalendarReadRationaleState,
                                        op = PendingCalendarReadOp.
                                            HEALTH_CHECK
                                    ) {
                                        beginRestoreHealthCheck(
                                            context = context,
                                            pendingRestoreData =
                                                pendingRestoreDataState,
                                            healthReport =
                                                healthReportState,
                                            showHealthCheck =
                                                showHealthCheckState,
                                            activity = activity,
                                            launcher =
                                                calendarReadPermissionLauncher,
                                            pendingOp =
                                                pendingCalendarReadOpState,
                                            showRationale =
                                                showCalendarReadRationaleState
                                        )
                                    }
                                }
                            )
                        }
                    }
                ) {
                    Text("Continue")
                }
            },
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .imePadding(),
            dismissButton = {
                TextButton(
                    onClick = {
                        showRestoreAuth = false
                        pendingRestoreFile = null
                        restorePasswordField = restorePasswordField.withValue("")
                        restorePasswordVisible = false
                    }
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Restore backup") },
            text = {
                OutlinedTextField(
                    value = restorePasswordField.value,
                    onValueChange = { restorePasswordField = restorePasswordField.withValue(it) },
                    label = { Text("Master password") },
                    singleLine = true,
                    visualTransformation = if (restorePasswordVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    trailingIcon = {
                        TextButton(onClick = { restorePasswordVisible = !restorePasswordVisible }) {
                            Text(if (restorePasswordVisible) "Hide" else "Show")
                        }
                    }
                )
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = groupedSurface,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        )
    }

    // The encrypted bytes stay in state until a password decrypts them or the user cancels. A
    // wrong password keeps the dialog open for another try.
    if (showRestoreExportPassword && pendingEncryptedRestoreBytes != null) {
        RestoreExportPasswordDialog(onUnlock = { pwd ->
            val data = pendingEncryptedRestoreBytes ?: return@RestoreExportPasswordDialog
            val chars = pwd.toCharArray()
            val dec =
                ExportEncryption.decryptToUtf8String(data, chars)
            if (dec.isSuccess) {
                pendingEncryptedRestoreBytes = null
                showRestoreExportPassword = false
                // The decrypted JSON goes through the same calendar-permission and health-check
                // path as a plaintext backup.
                pendingRestoreData = dec.getOrNull()
                ensureCalendarReadPermission(
                    context = context,
                    activity = activity,
                    launcher = calendarReadPermissionLauncher,
                    pendingOp = pendingCalendarReadOpState,
                    showRationale = showCalendarReadRationaleState,
                    op = PendingCalendarReadOp.
                        HEALTH_CHECK
                ) {
                    beginRestoreHealthCheck(
                        context = context,
                        pendingRestoreData = pendingRestoreDataState,
                        healthReport = healthReportState,
                        showHealthCheck = showHealthCheckState,
                        activity = activity,
                        launcher =
                            calendarReadPermissionLauncher,
                        pendingOp = pendingCalendarReadOpState,
                        showRationale =
                            showCalendarReadRationaleState
                    )
                }
            } else {
                // On failure, pendingEncryptedRestoreBytes and the dialog flag are both kept.
                env.showErrorDialog(
                    "Restore Error",
                    "That password did not unlock this file. Try again."
                )
            }
        }, onCancel = {
            showRestoreExportPassword = false
            pendingEncryptedRestoreBytes = null
        })
    }

    // Proceed reads the current report at click time. Any conflicts route through the "Restore
    // anyway" confirmation, and zero conflicts restore straight away. Cancel drops the pending
    // JSON.
    if (showHealthCheck && healthReport != null) {
        val report = healthReport!!
        HealthCheckDialog(
            report = report,
            onProceed = {
                if (healthReport!!.conflictCount > 0) {
                    showHealthCheck = false
                    showRestoreConflictConfirm = true
                } else {
                    showHealthCheck = false
                    // performRestoreFromPending receives the state holders themselves, not their
                    // values, so it can clear flags and refresh the list and tick.
                    performRestoreFromPending(
                        context = context,
                        registryManager = registryManager,
                        pendingRestoreData = pendingRestoreDataState,
                        restoreDespiteConflicts = restoreDespiteConflictsState,
                        onRestoreComplete = onRestoreComplete,
                        env = env,
                        showHealthCheck = showHealthCheckState,
                        showRestoreConflictConfirm = showRestoreConflictConfirmState,
                        dataDir = dataDir,
                        files = filesState,
                        dataRefreshTick = dataRefreshTickState,
                        activity =
                            activity,
                        calendarReadPermissionLauncher =
                            calendarReadPermissionLauncher,
                        pendingCalendarReadOp =
                            pendingCalendarReadOpState,
                        showCalendarReadRationale =
                            showCalendarReadRationaleState
                    )
                }
            },
            onCancel = {
                showHealthCheck = false
                pendingRestoreData = null
            }
        )
    }

    // Dismissing this dialog only hides it. The pending JSON and the consent flag are left as they
    // are.
    if (showRestoreConflictConfirm) {
        AlertDialog(
            onDismissRequest = {
                showRestoreConflictConfirm = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRestoreConflictConfirm = false
                        restoreDespiteConflicts = true
                        performRestoreFromPending(
                            context = context,
                            registryManager = registryManager,
                            pendingRestoreData = pendingRestoreDataState,
                            restoreDespiteConflicts = restoreDespiteConflictsState,
                            onRestoreComplete = onRestoreComplete,
                            env = env,
                            showHealthCheck = showHealthCheckState,
                            showRestoreConflictConfirm = showRestoreConflictConfirmState,
                            dataDir = dataDir,
                            files = filesState,
                            dataRefreshTick = dataRefreshTickState,
                            activity =
                                activity,
                            calendarReadPermissionLauncher =
                                calendarReadPermissionLauncher,
                            pendingCalendarReadOp =
                                pendingCalendarReadOpState,
                            showCalendarReadRationale =
                                showCalendarReadRationaleState
                        )
                    }
                ) {
                    Text("Restore anyway")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showRestoreConflictConfirm = false
                    }
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Restore with conflicts?") },
            text = { Text("Some records in this backup conflict with your current data.") },
            shape = RoundedCornerShape(16.dp),
            containerColor = groupedSurface
        )
    }

    // Closing the help sheet clears its title and body pair, which also hides it.
    SolsaZaHelpSheetHost(dataFilesHelpSheet, { dataFilesHelpSheet = null })

    // Main screen body; the orchestrator asks for confirmation before a backup file is deleted.
    SafetyActionOrchestrator(
        { file: File ->
            file.delete()
            // After deleting, the list is re-read from disk and the tick bumped, so the snapshots
            // reload too.
            files = dataDir.sortedBackupFiles()
            dataRefreshTick++
        },
        "Delete this backup?",
        { _: File -> "Delete this backup file permanently? This can\u2019t be undone." }
    ) { requestDelete ->
        DataManagerScreenContent(
            backupRoutine = backupRoutine,
            dataDir = dataDir,
            context = context,
            accountantResolvedRange = accountantResolvedRange,
            accountantReadmePeriodLabel = accountantReadmePeriodLabel,
            accountantEncryptedLauncher = accountantEncryptedLauncher,
            accountantPlainZipLauncher = accountantPlainZipLauncher,
            userTier = userTier,
            onReturnToDashboard = onReturnToDashboard,
            onBack = onBack,
            importBackupLauncher = importBackupLauncher,
            dataFilesHelpSheet = dataFilesHelpSheetState,
            unencryptedExportWarningFor = unencryptedExportWarningForState,
            exportFormatChoiceFor = exportFormatChoiceForState,
            accountantExportsVisible = accountantExportsVisible,
            accountantPreviewCounts = accountantPreviewCounts,
            includeQuickBooksInAccountantPack = qboInAccountantExport,
            accountantPeriodPreset = accountantPeriodPresetState,
            accountantCustomFrom = accountantCustomFromState,
            accountantCustomTo = accountantCustomToState,
            scope = scope,
            onStressInjectComplete = onStressInjectComplete,
            stressInjectRunning = stressInjectRunningState,
            files = filesState,
            dataRefreshTick = dataRefreshTickState,
            showWipeThenInjectConfirm = showWipeThenInjectConfirmState,
            activity = activity,
            calendarReadPermissionLauncher = calendarReadPermissionLauncher,
            env = env,
            showRestoreAuth = showRestoreAuthState,
            pendingRestoreFile = pendingRestoreFileState,
            restorePasswordField = restorePasswordFieldState,
            restorePasswordVisible = restorePasswordVisibleState,
            pendingEncryptedRestoreBytes = pendingEncryptedRestoreBytesState,
            showRestoreExportPassword = showRestoreExportPasswordState,
            pendingRestoreData = pendingRestoreDataState,
            healthReport = healthReportState,
            showHealthCheck = showHealthCheckState,
            pendingCalendarReadOp = pendingCalendarReadOpState,
            showCalendarReadRationale = showCalendarReadRationaleState,
            showMasterPasswordSetup = showMasterPasswordSetupState,
            pendingEncryptedExportWhich = pendingEncryptedExportWhichState,
            pendingAccountantExportPassword = pendingAccountantExportPasswordState,
            pendingAccountantSnapshot = pendingAccountantSnapshotState,
            pendingAccountantSuggestedFileName = pendingAccountantSuggestedFileNameState,
            requestDelete = requestDelete
        )
    }
}
