package com.welbelix.solsaza

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.ExportFormatChoiceDialog
import com.welbelix.solsaza.ui.UnencryptedExportWarningDialog
import com.welbelix.solsaza.ui.cardElevated
import com.solsaza.core.UserTier
import com.solsaza.logic.BackupRoutine
import com.solsaza.logic.export.AccountantExportDateRange
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.dialogs.MasterPasswordSetupDialog
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Screen body: the scaffold, the wipe-then-inject confirmation, and the master password,
// export format and unencrypted-export dialogs.
@Composable
fun DataManagerScreenBody(
    files: MutableState<List<File>>,
    showRestoreAuth: MutableState<Boolean>,
    pendingRestoreFile: MutableState<File?>,
    restorePasswordField: MutableState<String>,
    restorePasswordVisible: MutableState<Boolean>,
    pendingEncryptedRestoreBytes: MutableState<ByteArray?>,
    showRestoreExportPassword: MutableState<Boolean>,
    pendingRestoreData: MutableState<SystemData?>,
    healthReport: MutableState<HealthReport?>,
    showHealthCheck: MutableState<Boolean>,
    pendingCalendarReadOp: MutableState<(() -> Unit)?>,
    showCalendarReadRationale: MutableState<Boolean>,
    dataRefreshTick: MutableIntState,
    showMasterPasswordSetup: MutableState<Boolean>,
    pendingEncryptedExportWhich: MutableState<DataManagerEncryptedExportPrompt>,
    showWipeThenInjectConfirm: MutableState<Boolean>,
    pendingAccountantExportPassword: MutableState<String?>,
    pendingAccountantSnapshot: MutableState<DataSnapshot?>,
    pendingAccountantSuggestedFileName: MutableState<String?>,
    unencryptedExportWarningFor: MutableState<DataManagerEncryptedExportPrompt>,
    exportFormatChoiceFor: MutableState<DataManagerEncryptedExportPrompt>,
    dataFilesHelpSheet: MutableState<Boolean>,
    backupRoutine: BackupRoutine,
    dataDir: File,
    context: Context,
    scope: CoroutineScope,
    stressInjectRunning: MutableState<Boolean>,
    onStressInjectComplete: () -> Unit,
    userTier: UserTier?,
    env: PlatformEnvironment,
    requestDelete: (File) -> Unit,
    onReturnToDashboard: () -> Unit,
    onBack: () -> Unit,
    importBackupLauncher: ManagedActivityResultLauncher<String, Uri?>,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    activity: Activity?,
    accountantExportsVisible: Boolean,
    accountantPreviewCounts: Pair<Int, Int>,
    includeQuickBooksInAccountantPack: Boolean,
    accountantResolvedRange: AccountantExportDateRange,
    accountantReadmePeriodLabel: String,
    accountantPeriodPreset: MutableState<AccountantPeriodPreset>,
    accountantCustomFrom: MutableState<LocalDate?>,
    accountantCustomTo: MutableState<LocalDate?>,
    accountantEncryptedLauncher: ManagedActivityResultLauncher<String, Uri?>,
    accountantPlainZipLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    Scaffold(
        topBar = {
            DataManagerTopBar(
                userTier = userTier,
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack,
                importBackupLauncher = importBackupLauncher,
                dataFilesHelpSheet = dataFilesHelpSheet,
                unencryptedExportWarningFor = unencryptedExportWarningFor,
                exportFormatChoiceFor = exportFormatChoiceFor,
            )
        }
    ) { padding ->
        ProfessionalBackground {
            DataManagerBody(
                padding = padding,
                accountantExportsVisible = accountantExportsVisible,
                dataFilesHelpSheet = dataFilesHelpSheet,
                accountantPreviewCounts = accountantPreviewCounts,
                includeQuickBooksInAccountantPack = includeQuickBooksInAccountantPack,
                accountantPeriodPreset = accountantPeriodPreset,
                accountantCustomFrom = accountantCustomFrom,
                accountantCustomTo = accountantCustomTo,
                exportFormatChoiceFor = exportFormatChoiceFor,
                scope = scope,
                dataDir = dataDir,
                onStressInjectComplete = onStressInjectComplete,
                context = context,
                stressInjectRunning = stressInjectRunning,
                files = files,
                dataRefreshTick = dataRefreshTick,
                showWipeThenInjectConfirm = showWipeThenInjectConfirm,
                userTier = userTier,
                activity = activity,
                calendarReadPermissionLauncher = calendarReadPermissionLauncher,
                env = env,
                requestDelete = requestDelete,
                showRestoreAuth = showRestoreAuth,
                pendingRestoreFile = pendingRestoreFile,
                restorePasswordField = restorePasswordField,
                restorePasswordVisible = restorePasswordVisible,
                pendingEncryptedRestoreBytes = pendingEncryptedRestoreBytes,
                showRestoreExportPassword = showRestoreExportPassword,
                pendingRestoreData = pendingRestoreData,
                healthReport = healthReport,
                showHealthCheck = showHealthCheck,
                pendingCalendarReadOp = pendingCalendarReadOp,
                showCalendarReadRationale = showCalendarReadRationale,
            )
        }
    }
    if (showWipeThenInjectConfirm.value) {
        val dialogContainerColor = cardElevated
        val dialogShape = RoundedCornerShape(16.dp)
        // No keys, because the lambda only writes to a state holder.
        val dismissWipeThenInjectConfirm: () -> Unit = remember {
            { showWipeThenInjectConfirm.value = false }
        }
        // The keys cover the plain values the lambda captures, so it is rebuilt when one of them
        // changes. State holders are read through .value at click time, so they always give the
        // current value.
        val confirmWipeThenInject: () -> Unit = remember(
            scope,
            dataDir,
            onStressInjectComplete,
            context
        ) {
            {
                // The flag is cleared before the work starts, so the confirmation closes at once.
                // The trailing block runs wipeLocalData as the pre-inject step, which is how this
                // path differs from a plain inject.
                showWipeThenInjectConfirm.value = false
                runStressInject(
                    scope,
                    stressInjectRunning,
                    onStressInjectComplete,
                    context,
                    dataDir,
                    files,
                    dataRefreshTick,
                ) {
                    // Clears existing data before the test data is injected.
                    wipeLocalData(context)
                }
            }
        }
        AlertDialog(
            onDismissRequest = dismissWipeThenInjectConfirm,
            confirmButton = {
                TextButton(onClick = confirmWipeThenInject) {
                    Text("Wipe and inject")
                }
            },
            dismissButton = {
                TextButton(onClick = dismissWipeThenInjectConfirm) {
                    Text("Cancel")
                }
            },
            title = { Text("Wipe data first?") },
            text = { Text("Existing data will be wiped before the test data is injected.") },
            shape = dialogShape,
            containerColor = dialogContainerColor,
        )
    }
    val dismissMasterPasswordSetup: () -> Unit = remember {
        {
            showMasterPasswordSetup.value = false
            // Cancelling drops the pending export as well. If the setup is submitted later with
            // nothing pending, the submit handler sees NONE and starts no export.
            pendingEncryptedExportWhich.value = DataManagerEncryptedExportPrompt.NONE
        }
    }
    // Keyed on the same inputs the export needs. The pending kind and the dialog flags are read
    // from their holders when the submit fires, not when the lambda is built.
    val submitMasterPasswordSetup: () -> Unit = remember(
        backupRoutine,
        dataDir,
        context,
        accountantResolvedRange,
        accountantReadmePeriodLabel,
        accountantEncryptedLauncher
    ) {
        {
            // Hide the setup dialog before any export work starts.
            showMasterPasswordSetup.value = false
            // Read the pending kind before resetting it. After the reset the holder reads NONE, so
            // the captured value is what tells the export which kind to run.
            val which = pendingEncryptedExportWhich.value
            pendingEncryptedExportWhich.value = DataManagerEncryptedExportPrompt.NONE
            // Resume the export that was waiting for a master password.
            if (which != DataManagerEncryptedExportPrompt.NONE) {
                // The captured kind is passed explicitly because the holder was reset to NONE just
                // above. The state holders go along as arguments rather than being read here.
                runPasswordProtectedExport(
                    pendingEncryptedExportWhich,
                    showMasterPasswordSetup,
                    backupRoutine,
                    dataDir,
                    context,
                    accountantResolvedRange,
                    accountantReadmePeriodLabel,
                    accountantEncryptedLauncher,
                    files,
                    dataRefreshTick,
                    pendingAccountantExportPassword,
                    pendingAccountantSnapshot,
                    pendingAccountantSuggestedFileName,
                    which,
                )
            }
        }
    }
    // This dialog is always composed and its visibility comes from show. The other dialogs here
    // are only composed while their gating state is set.
    MasterPasswordSetupDialog(
        show = showMasterPasswordSetup.value,
        onDismiss = dismissMasterPasswordSetup,
        onSubmit = submitMasterPasswordSetup,
    ) {
        Text("Set a master password to protect this export.")
    }
    // The format choice is shown only while a prompt kind is pending. NONE means no export is
    // waiting for a choice.
    if (exportFormatChoiceFor.value != DataManagerEncryptedExportPrompt.NONE) {
        // Extra explanation is only shown for the accountant ZIP export.
        val formatChoiceHint: String? =
            if (exportFormatChoiceFor.value == DataManagerEncryptedExportPrompt.ACCOUNTANT_ZIP) {
                "For **Save for accountant (ZIP)** here, password-protected means **AES-256** ZIP entries (strongest common ZIP standard). Portable **backup** and **CSV** on this screen use different layouts: backup wraps an N78-Ops restore blob; password-protected **CSV** uses **ZipCrypto** so **Windows Extract all** can prompt\u2014**not** AES like the accountant pack."
            } else {
                null
            }
        val dismissFormatChoice: () -> Unit = remember {
            { exportFormatChoiceFor.value = DataManagerEncryptedExportPrompt.NONE }
        }
        val choosePasswordProtected: () -> Unit = remember(
            backupRoutine,
            dataDir,
            context,
            accountantResolvedRange,
            accountantReadmePeriodLabel,
            accountantEncryptedLauncher
        ) {
            {
                // Same capture-then-clear order as the master password submit. Setting NONE
                // removes the format choice dialog on the next recomposition, because the block
                // above is gated on it.
                val which = exportFormatChoiceFor.value
                exportFormatChoiceFor.value = DataManagerEncryptedExportPrompt.NONE
                runPasswordProtectedExport(
                    pendingEncryptedExportWhich,
                    showMasterPasswordSetup,
                    backupRoutine,
                    dataDir,
                    context,
                    accountantResolvedRange,
                    accountantReadmePeriodLabel,
                    accountantEncryptedLauncher,
                    files,
                    dataRefreshTick,
                    pendingAccountantExportPassword,
                    pendingAccountantSnapshot,
                    pendingAccountantSuggestedFileName,
                    which,
                )
            }
        }
        val chooseUnencrypted: () -> Unit = remember {
            {
                // The pending kind moves from the format choice to the unencrypted warning. One
                // holder is cleared and the other set in the same click, so only the warning
                // dialog stays up.
                val which = exportFormatChoiceFor.value
                exportFormatChoiceFor.value = DataManagerEncryptedExportPrompt.NONE
                unencryptedExportWarningFor.value = which
            }
        }
        ExportFormatChoiceDialog(
            dismissFormatChoice, choosePasswordProtected,
            chooseUnencrypted, formatChoiceHint
        )
    }
    // Gated the same way: the warning stays up until its holder returns to NONE.
    if (unencryptedExportWarningFor.value != DataManagerEncryptedExportPrompt.NONE) {
        val confirmUnencryptedExport: () -> Unit =
            remember(
                backupRoutine,
                dataDir,
                context,
                accountantResolvedRange,
                accountantReadmePeriodLabel,
                accountantPlainZipLauncher
            ) {
                {
                    // This lambda does not reset unencryptedExportWarningFor itself. It hands the
                    // holder to exportPlainZipFromWarning, while the dismiss path below clears it
                    // directly.
                    exportPlainZipFromWarning(
                        backupRoutine,
                        dataDir,
                        context,
                        accountantResolvedRange,
                        accountantReadmePeriodLabel,
                        accountantPlainZipLauncher,
                        unencryptedExportWarningFor,
                        files,
                        dataRefreshTick,
                        pendingAccountantSnapshot,
                        pendingAccountantSuggestedFileName,
                    )
                }
            }
        // Cancelling the warning clears the pending kind and runs no export.
        val dismissUnencryptedWarning: () -> Unit = remember {
            { unencryptedExportWarningFor.value = DataManagerEncryptedExportPrompt.NONE }
        }
        UnencryptedExportWarningDialog(confirmUnencryptedExport, dismissUnencryptedWarning)
    }
}
