/*
 * Shows a backup card whose buttons set a remembered export step, and that step decides which
 * dialog, if any, is shown. Confirming a dialog creates a manual backup, builds its JSON payload,
 * writes it under the app's N78-Ops files directory and opens a share chooser for the file. Basic
 * tier goes straight to the plain-file warning. Other tiers first choose between a
 * password-protected zip and plain JSON, and also see a cloud button when that feature is enabled.
 * Each completed or cancelled path sets the step back to NONE.
 */
package com.welbelix.solsaza

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.welbelix.solsaza.export.ProtectedExportPassword
import com.welbelix.solsaza.security.ExportEncryption
import com.welbelix.solsaza.ui.ExportFormatChoiceDialog
import com.welbelix.solsaza.ui.UnencryptedExportWarningDialog
import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.security.SecureWindowEffect
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.logic.BackupRoutine
import com.solsaza.logic.ClientManager
import com.solsaza.logic.FileRegistry
import com.solsaza.ui.BillingPlatformAccess
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.theme.AppTextSizes
import java.io.File

/**
 * Turns the private file into a content URI under the "<package>.fileprovider" authority.
 * getUriForFile throws if no provider with that authority covers the file's directory, and that
 * call sits outside runCatching, so only a failure to launch the chooser becomes a toast.
 */
private fun sharePortableBackupFile(context: Context, file: File, subject: String, body: String) {
    val authority = "${context.packageName}.fileprovider"
    val uri = FileProvider.getUriForFile(context, authority, file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = getMimeType(file)
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, body)
        // Setting ClipData as well as EXTRA_STREAM lets the read-grant flag reach the receiving
        // app through the clip's URI.
        clipData = ClipData.newUri(context.contentResolver, file.name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, "Send or save backup")
    // The chooser carries its own grant flag so that the permission passes through the chooser to
    // the app the user picks.
    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // If no activity can handle the chooser, startActivity throws; the user gets a long toast
    // instead of a crash.
    runCatching { context.startActivity(chooser) }.onFailure {
        Toast.makeText(
            context,
            "Couldn\u2019t open a share target. Try again or use another app.",
            Toast.LENGTH_LONG,
        ).show()
    }
}

@Composable
fun DataHubBackupRestoreSection(
    billing: BillingPlatformAccess,
    onOpenCloudBackup: () -> Unit,
    onOpenDataManager: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SecureWindowEffect()
    val context = LocalContext.current
    val env = LocalEnv.current
    // Collecting the tier as state means a tier change recomposes this section, which re-evaluates
    // isBasic, the cloud flag and the buttons shown.
    val tier by billing.tierState.collectAsState()
    val isBasic = tier == UserTier.BASIC
    val cloudBackupAvailable = FeatureManager.isFeatureEnabled(P9Feature.CLOUD_BACKUP_SYNC, tier)
    val fileRegistry = remember { FileRegistry(context) }
    // The !! throws during the first composition if ClientManager.registryManager is still null,
    // so it must be set before this section is shown; remember keeps that first value afterwards.
    val registryManager = remember { ClientManager.registryManager!! }
    val backupRoutine = remember { BackupRoutine(registryManager, fileRegistry) }
    // mkdirs runs once per remembered lifetime and does nothing if the directory already exists,
    // so later writes to dataDir have a parent directory.
    val dataDir = remember {
        context.filesDir.resolve("N78-Ops").apply { mkdirs() }
    }

    // A single step value drives both dialogs, so at most one export dialog is on screen at a
    // time.
    var registryStep by remember { mutableStateOf(RegistryExportStep.NONE) }
    // A null value hides the help sheet; otherwise the pair holds the title and the body text.
    var backupHelpSheet by remember { mutableStateOf<Pair<String, String>?>(null) }

    SolsaZaHelpSheetHost(backupHelpSheet, { backupHelpSheet = null })

    if (registryStep == RegistryExportStep.FORMAT_CHOICE) {
        ExportFormatChoiceDialog(
            onDismiss = { registryStep = RegistryExportStep.NONE },
            onPasswordProtected = {
                val pwd = ProtectedExportPassword.masterPassword()
                if (pwd == null) {
                    // With no master password, the user is notified and the dialog closes without
                    // writing or sharing anything.
                    ProtectedExportPassword.notifyMissingMasterPassword(env)
                    registryStep = RegistryExportStep.NONE
                } else {
                    // The manual backup is created before the payload is built, so the exported
                    // JSON comes after that backup step.
                    backupRoutine.createManualBackup()
                    val json = backupRoutine.buildBackupJsonPayload()
                    // The JSON is encrypted into zip bytes with the master password, which is
                    // passed as a char array.
                    val bytes = ExportEncryption.encryptUtf8StringToPortableZipFile(json, pwd.toCharArray())
                    // The name is the routine's base name plus ".zip"; writeBytes replaces any
                    // existing file with the same name in dataDir.
                    val out = File(dataDir, "${backupRoutine.portableBackupFileBaseName()}.zip")
                    out.writeBytes(bytes)
                    Toast.makeText(context, "Backup saved.", Toast.LENGTH_SHORT).show()
                    sharePortableBackupFile(
                        context,
                        out,
                        "N78-Ops registry backup",
                        "Attached: password-protected N78-Ops registry backup. Keep your N78-Ops master password (from setup) with this file.",
                    )
                    // The step resets only after the share chooser has been requested, so the
                    // dialog closes once the file is written and handed off.
                    registryStep = RegistryExportStep.NONE
                }
            },
            onPlainFile = { registryStep = RegistryExportStep.PLAIN_WARNING },
        )
    }
    if (registryStep == RegistryExportStep.PLAIN_WARNING) {
        // The plain path mirrors the protected one but writes the JSON as UTF-8 text to "<base
        // name>.json" with no encryption.
        UnencryptedExportWarningDialog(
            onConfirm = {
                backupRoutine.createManualBackup()
                val json = backupRoutine.buildBackupJsonPayload()
                val out = File(dataDir, "${backupRoutine.portableBackupFileBaseName()}.json")
                out.writeText(json, Charsets.UTF_8)
                Toast.makeText(context, "Backup saved.", Toast.LENGTH_SHORT).show()
                sharePortableBackupFile(
                    context,
                    out,
                    "N78-Ops registry backup",
                    "Attached: N78-Ops registry backup (unencrypted JSON on Basic). Do not forward to people you do not trust.",
                )
                registryStep = RegistryExportStep.NONE
            },
            onDismiss = { registryStep = RegistryExportStep.NONE },
        )
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Backup",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    fontSize = AppTextSizes.button,
                    color = MaterialTheme.colorScheme.primary,
                )
                SolsaZaHelpIconButton("Help: Backup", {
                    // The help body is chosen from the tier at the moment of the click, so Basic
                    // users see the single-plain-file explanation.
                    backupHelpSheet = "Backup" to if (isBasic) {
                        "Basic plan: the button below saves one unencrypted full backup and opens the share sheet\u2014treat it like sensitive mail."
                    } else {
                        "Create a password-protected portable backup (recommended), or a plain file if you accept the risk. You can send the file with email, save to Google Drive from the share sheet, or use any app that appears there."
                    }
                })
            }
            // On Basic, Export skips the format choice and opens the unencrypted warning directly;
            // Cloud Storage Options only calls onOpenDataManager.
            if (isBasic) {
                Button(
                    onClick = {
                        registryStep = RegistryExportStep.PLAIN_WARNING
                    },
                    modifier = Modifier.align(Alignment.End),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text("Export") }
                OutlinedButton(
                    onClick = onOpenDataManager,
                    modifier = Modifier.align(Alignment.End),
                    border = BorderStroke(1.dp, cobaltPrimary),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = cobaltPrimary),
                ) { Text("Cloud Storage Options") }
            } else {
                // Non-Basic tiers open the format-choice dialog, which leads either to the
                // protected zip or to the plain warning.
                Button(
                    onClick = { registryStep = RegistryExportStep.FORMAT_CHOICE },
                    modifier = Modifier.align(Alignment.End),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text("Triple-Protected Backup") }
                // This button bypasses the format choice and goes to the same plain-file warning
                // as Basic's Export.
                Button(
                    onClick = {
                        registryStep = RegistryExportStep.PLAIN_WARNING
                    },
                    modifier = Modifier.align(Alignment.End),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text("Quick unprotected backup") }
                // The cloud backup button appears only when FeatureManager enables
                // CLOUD_BACKUP_SYNC for the current tier.
                if (cloudBackupAvailable) {
                    Button(
                        onClick = onOpenCloudBackup,
                        modifier = Modifier.align(Alignment.End),
                        colors = SolsaZaFilledPrimaryButtonColors(),
                    ) { Text("Google Drive / Dropbox Backup") }
                }
                OutlinedButton(
                    onClick = onOpenDataManager,
                    modifier = Modifier.align(Alignment.End),
                    border = BorderStroke(1.dp, cobaltPrimary),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = cobaltPrimary),
                ) { Text("Cloud Storage Options") }
            }
        }
    }
}
