/*
 * Runs the client registry spreadsheet export as a set of dialogs chosen by a step value that the
 * caller holds and changes through onStep. At the format step, the user can pick a
 * password-protected ZIP or a plain CSV. The format choice is skipped when password protection is
 * not required. A plain export writes a CSV to a fixed file, while a protected export writes a ZIP
 * named with a timestamp. Both are shared through a FileProvider URI. The master-password setup
 * dialog is driven by a separate local flag, so a protected export can stop to set a password and
 * then continue.
 */
package com.welbelix.solsaza.export

import android.content.Context
import android.os.Environment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.welbelix.solsaza.security.SecureDelete
import com.welbelix.solsaza.shareClientDataExport
import com.welbelix.solsaza.ui.ExportFormatChoiceDialog
import com.welbelix.solsaza.ui.UnencryptedExportWarningDialog
import com.welbelix.solsaza.ui.security.SecureWindowEffect
import com.solsaza.export.MasterPasswordExportGate
import com.solsaza.export.isExportPasswordProtectionRequired
import com.solsaza.logic.FileRegistry
import com.solsaza.logic.RegistryExporter
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.UserFacingMessages
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.dialogs.MasterPasswordSetupDialog
import com.solsaza.ui.screens.ClientRegistrySpreadsheetExportStep
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

@Composable
fun ClientRegistrySpreadsheetExportDialogs(
    step: ClientRegistrySpreadsheetExportStep,
    onStep: (ClientRegistrySpreadsheetExportStep) -> Unit
) {
    val context = LocalContext.current
    val env = LocalEnv.current
    // Keyed on context, so the exporter and its registry chain are only rebuilt when the context
    // object changes, not on every recomposition.
    val exporter = remember(context) {
        RegistryExporter(RegistryManager(FileRegistry(context)))
    }
    // Kept apart from step because only performEncryptedSpreadsheetExport sets it, and the setup
    // dialog below reads it whatever the current step is.
    val showMasterPasswordSetup = remember { mutableStateOf(false) }

    // Skip the format choice when password protection is not required
    LaunchedEffect(step) {
        // This effect is keyed on step, so the check runs once each time the step becomes
        // ChooseFormat rather than on every recomposition.
        if (step == ClientRegistrySpreadsheetExportStep.ChooseFormat && !isExportPasswordProtectionRequired()) {
            onStep(ClientRegistrySpreadsheetExportStep.PlainUnencrypted)
        }
    }

    // Composed outside the step checks, so the flag alone decides whether it shows. Finishing
    // setup retries the protected export, while dismissing it ends the whole flow.
    MasterPasswordSetupDialog(
        visible = showMasterPasswordSetup.value,
        onDismiss = {
            showMasterPasswordSetup.value = false
            onStep(ClientRegistrySpreadsheetExportStep.None)
        },
        onComplete = {
            showMasterPasswordSetup.value = false
            performEncryptedSpreadsheetExport(showMasterPasswordSetup, onStep, exporter, context, env)
        }
    )

    if (step == ClientRegistrySpreadsheetExportStep.ChooseFormat) {
        SecureWindowEffect()
        ExportFormatChoiceDialog(
            onDismiss = {
                onStep(ClientRegistrySpreadsheetExportStep.None)
            },
            onPasswordProtected = {
                performEncryptedSpreadsheetExport(showMasterPasswordSetup, onStep, exporter, context, env)
            },
            onPlainFile = {
                onStep(ClientRegistrySpreadsheetExportStep.PlainUnencrypted)
            }
        )
    }

    if (step == ClientRegistrySpreadsheetExportStep.PlainUnencrypted) {
        SecureWindowEffect()
        UnencryptedExportWarningDialog(
            onConfirm = {
                onStep(ClientRegistrySpreadsheetExportStep.None)
                try {
                    // The step was reset to None first, so the warning dialog closes whether the
                    // export then succeeds or fails. The full CSV is built in memory as one
                    // string.
                    val csvData = exporter.exportToCSV()
                    val documentsDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "N78-Ops")
                    if (!documentsDir.exists()) documentsDir.mkdirs()

                    val authority = "${context.packageName}.fileprovider"
                    // The file name is fixed, so each plain export replaces the last one. The
                    // earlier copy is handed to SecureDelete before the new text is written.
                    val outCsv = File(documentsDir, "ClientRegistry.csv")
                    SecureDelete.secureDeleteIfExists(outCsv)
                    outCsv.writeText(csvData, Charsets.UTF_8)
                    // getUriForFile throws IllegalArgumentException if the file is not under a
                    // path configured for this authority. Like any other exception here, that is
                    // caught below.
                    val uri = FileProvider.getUriForFile(context, authority, outCsv)

                    val subject = "N78-Ops client registry export"
                    // A false result means nothing could take the share, and the user gets a note
                    // instead of an error.
                    if (!context.shareClientDataExport(uri, "text/csv", "Export spreadsheet…", subject)) {
                        env.showErrorDialog("Note", UserFacingMessages.noAppToOpen("Email Client"))
                    }
                } catch (e: Exception) {
                    // Every exception gets the same storage message, and the exception itself is
                    // not shown.
                    env.showErrorDialog(
                        "Export Failed",
                        "We couldn’t export the file. Check that storage is available and try again."
                    )
                }
            },
            onDismiss = {
                onStep(ClientRegistrySpreadsheetExportStep.None)
            }
        )
    }
}

/**
 * Exports only when a master password is available. If none is set and setup is needed, this shows
 * the setup dialog, whose onComplete calls this function again. Otherwise it just closes the flow.
 */
private fun performEncryptedSpreadsheetExport(
    showMasterPasswordSetup: MutableState<Boolean>,
    onStep: (ClientRegistrySpreadsheetExportStep) -> Unit,
    exporter: RegistryExporter,
    context: Context,
    env: PlatformEnvironment
) {
    val gate = MasterPasswordExportGate
    val pw = gate.currentPassword()
    if (pw != null) {
        // The step is reset before the work starts, as on the plain path, so the format dialog
        // closes first.
        onStep(ClientRegistrySpreadsheetExportStep.None)
        try {
            val csvData = exporter.exportToCSV()
            val documentsDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "N78-Ops")
            if (!documentsDir.exists()) documentsDir.mkdirs()
            // Milliseconds make each ZIP name distinct, so repeated protected exports add new
            // files instead of replacing one.
            val timestamp = System.currentTimeMillis()
            val authority = "${context.packageName}.fileprovider"
            val outFile = File(documentsDir, "ClientRegistry_$timestamp.zip")
            // use closes the stream even if the write throws. ok is whatever Boolean the writer
            // returns, and the 8192 is the buffer size in bytes.
            val ok = BufferedOutputStream(FileOutputStream(outFile), 8192).use { out ->
                PasswordProtectedSingleFileZip.write(
                    out = out,
                    password = pw.toCharArray(),
                    entryNameInZip = "N78-Ops_ClientRegistry.csv",
                    utf8Text = csvData
                )
            }
            // A false result stops before a URI is made, so a failed archive is never offered for
            // sharing.
            if (!ok) {
                env.showErrorDialog(
                    "Export Failed",
                    "We couldn’t export the file. Check that storage is available and try again."
                )
                return
            }
            val uri = FileProvider.getUriForFile(context, authority, outFile)
            val subject = "N78-Ops client registry export"
            if (!context.shareClientDataExport(uri, "application/zip", "Export spreadsheet…", subject)) {
                env.showErrorDialog("Note", UserFacingMessages.noAppToOpen("Email Client"))
            }
        } catch (e: Exception) {
            env.showErrorDialog(
                "Export Failed",
                "We couldn’t export the file. Check that storage is available and try again."
            )
        }
    } else if (gate.needsSetup()) {
        showMasterPasswordSetup.value = true
    } else {
        onStep(ClientRegistrySpreadsheetExportStep.None)
    }
}
