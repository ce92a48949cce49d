/*
 * Renders a settings card that exports the client registry as a portable backup file and then
 * hands that file to the host's share action, with the buttons offered depending on the billing
 * tier. A small state machine in registryStep (NONE, FORMAT_CHOICE, PLAIN_WARNING) decides which
 * export dialog is composed; buttons move it forward and the dialog outcomes shown here set it
 * back to NONE. Basic users go straight to the unencrypted warning, while other tiers go through
 * beginPaidExportFlow, which reads the password-protection toggle. The encrypted path runs in
 * performEncryptedBackupExport, which either writes a password-protected zip, opens the master
 * password setup dialog (whose completion calls it again), or drops the flow. Both write paths
 * take the payload and file base name from one BackupRoutine.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.export.MasterPasswordExportGate
import com.solsaza.export.isExportPasswordProtectionRequired
import com.solsaza.export.setExportPasswordProtectionRequired
import com.solsaza.logic.BackupRoutine
import com.solsaza.logic.ClientManager
import com.solsaza.ui.BillingPlatformAccess
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.dialogs.MasterPasswordSetupDialog
import com.solsaza.ui.theme.AppTextSizes

/** Registry backup + paid cloud follow-up. Basic uses the unencrypted export only. */
@Composable
fun DataHubBackupRestoreSection(
    billing: BillingPlatformAccess,
    onOpenCloudBackup: () -> Unit,
    onOpenDataManager: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The file directory, the file-writing and sharing operations and window securing all come
    // from this composition local, so the caller must provide it.
    val hosts = LocalSettingsScreenHosts.current
    // This runs during composition, so window securing is requested on every recomposition of this
    // section, not only on first display.
    hosts.secureWindow()
    val env = LocalEnv.current
    // Collecting the tier as state makes the section recompose when the tier changes, which swaps
    // between the Basic and paid button layouts.
    val tier by billing.tierState.collectAsState()
    val isBasic = tier == UserTier.BASIC
    // Evaluated for the current tier on each composition and only used to show or hide the cloud
    // destination button on the paid layout.
    val cloudBackupAvailable =
        FeatureManager.isFeatureEnabled(P9Feature.CLOUD_BACKUP_SYNC, tier)
    // The stored policy is read once; after that the switch handler keeps this local value and the
    // stored policy in step.
    val exportPasswordRequired = remember { mutableStateOf(isExportPasswordProtectionRequired()) }
    val registryManager = remember { ClientManager.registryManager }
    // Without a registry manager the section renders nothing, including its help sheet and
    // dialogs.
    if (registryManager == null) return
    // Keyed on the manager, so a different manager instance yields a new routine bound to that
    // manager's file registry.
    val backupRoutine = remember(registryManager) {
        BackupRoutine(registryManager, registryManager.fileRegistry)
    }
    val exportDirPath = remember { hosts.portableBackupExportDirPath() }
    val registryStep = remember { mutableStateOf(RegistryExportStep.NONE) }
    // A non-null (title, body) pair opens the help sheet; null hides it.
    val backupHelpSheet = remember { mutableStateOf<Pair<String, String>?>(null) }
    val showMasterPasswordSetup = remember { mutableStateOf(false) }

    SolsaZaHelpSheetHost(
        sheet = backupHelpSheet.value,
        onDismiss = { backupHelpSheet.value = null },
    )
    // Dismissing setup cancels the whole export by resetting registryStep; completing it reruns
    // the encrypted export, which reads the password from the gate again.
    MasterPasswordSetupDialog(
        visible = showMasterPasswordSetup.value,
        onDismiss = { showMasterPasswordSetup.value = false; registryStep.value = RegistryExportStep.NONE },
        onComplete = {
            showMasterPasswordSetup.value = false
            performEncryptedBackupExport(
                showMasterPasswordSetup = showMasterPasswordSetup,
                registryStep = registryStep,
                backupRoutine = backupRoutine,
                hosts = hosts,
                exportDirPath = exportDirPath,
                env = env,
            )
        },
        secureWindow = { hosts.secureWindow() },
    )
    // If the encrypted export takes its setup branch, the step stays FORMAT_CHOICE, so this dialog
    // remains composed alongside the setup dialog until that dialog finishes.
    if (registryStep.value == RegistryExportStep.FORMAT_CHOICE) {
        ExportFormatChoiceDialog(
            onDismiss = { registryStep.value = RegistryExportStep.NONE },
            onPasswordProtected = {
                performEncryptedBackupExport(
                    showMasterPasswordSetup = showMasterPasswordSetup,
                    registryStep = registryStep,
                    backupRoutine = backupRoutine,
                    hosts = hosts,
                    exportDirPath = exportDirPath,
                    env = env,
                )
            },
            onPlainFile = { registryStep.value = RegistryExportStep.PLAIN_WARNING },
        )
    }
    // On confirm the payload is built, written as plain JSON and shared; the step goes back to
    // NONE whether or not the write succeeded.
    if (registryStep.value == RegistryExportStep.PLAIN_WARNING) {
        UnencryptedExportWarningDialog(
            onConfirm = {
                val json = backupRoutine.createManualBackupReturningPayload().second
                val base = backupRoutine.portableBackupFileBaseName()
                val path = hosts.writePortableBackupPlainJson(exportDirPath, base, json)
                if (path == null) {
                    env.showToast("We couldn’t export the file. Check that storage is available and try again.")
                } else {
                    env.showToast("Backup saved.")
                    hosts.sharePortableBackupFile(
                        path,
                        "N78-Ops registry backup",
                        "Attached: N78-Ops registry backup (unencrypted JSON on Basic). Do not forward to people you do not trust.",
                    )
                }
                registryStep.value = RegistryExportStep.NONE
            },
            onDismiss = { registryStep.value = RegistryExportStep.NONE },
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
                // Weighting the title to take the remaining width keeps the help icon at the row's
                // right edge.
                Text(
                    "Backup",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.Bold,
                )
                // The help body is chosen from isBasic at click time, so it reflects the tier of
                // the current composition.
                SolsaZaHelpIconButton(
                    contentDescription = "Help: Backup",
                    onClick = {
                        backupHelpSheet.value = "Backup" to (
                            if (isBasic) {
                                "Basic plan: the button below saves one unencrypted full backup and opens the share sheet—treat it like sensitive mail. " +
                                    "Identity vault secrets need a separate vault export; they are not included in portable backups. " +
                                    "On Android, job photos linked to quotes are included when files are on this device."
                            } else {
                                "Create a password-protected portable backup (recommended), or a plain file if you accept the risk. You can send the file with email, save to Google Drive from the share sheet, or use any app that appears there. " +
                                    "Identity vault secrets need a separate vault export; they are not included in portable backups. " +
                                    "On Android, job photos linked to quotes are included when files are on this device."
                            }
                        )
                    },
                )
            }
            // Master password protection toggle, persisted in the export protection policy.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Password-protected (.zip) — master password",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = AppTextSizes.button,
                )
                // The switch only affects the paid primary button via beginPaidExportFlow; the
                // Basic button and the raw JSON button go to the warning regardless of its value.
                Switch(
                    checked = exportPasswordRequired.value,
                    onCheckedChange = { exportPasswordRequired.value = it; setExportPasswordProtectionRequired(it) },
                )
            }
            // Basic gets a single export path, the unencrypted warning, plus the vault export
            // button.
            if (isBasic) {
                Button(
                    onClick = { registryStep.value = RegistryExportStep.PLAIN_WARNING },
                    modifier = Modifier.align(Alignment.End),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text("Create full backup & save copy") }
                OutlinedButton(
                    onClick = onOpenDataManager,
                    modifier = Modifier.align(Alignment.End),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = cobaltPrimary),
                    border = BorderStroke(1.dp, cobaltPrimary),
                ) {
                    Text("Identity vault export")
                }
            } else {
                // The paid primary button goes through the toggle check, so it can end at either
                // the format choice or the plain warning.
                Button(
                    onClick = {
                        beginPaidExportFlow(
                            exportPasswordRequired = exportPasswordRequired,
                            registryStep = registryStep,
                        )
                    },
                    modifier = Modifier.align(Alignment.End),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text("Create full backup & save copy") }
                // This button skips the toggle and the format choice and always leads to the
                // unencrypted warning.
                Button(
                    onClick = { registryStep.value = RegistryExportStep.PLAIN_WARNING },
                    modifier = Modifier.align(Alignment.End),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text("Export in another format (raw JSON)") }
                // Shown only when the feature check above passes for the current tier.
                if (cloudBackupAvailable) {
                    Button(
                        onClick = onOpenCloudBackup,
                        modifier = Modifier.align(Alignment.End),
                        colors = SolsaZaFilledPrimaryButtonColors(),
                    ) { Text("Manage cloud backup destination") }
                }
                // Both layouts hand vault export to the caller, because portable backups leave
                // vault secrets out.
                OutlinedButton(
                    onClick = onOpenDataManager,
                    modifier = Modifier.align(Alignment.End),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = cobaltPrimary),
                    border = BorderStroke(1.dp, cobaltPrimary),
                ) {
                    Text("Identity vault export")
                }
            }
        }
    }
}

/** Paid path: offers the format choice when password protection is on, otherwise goes to the unencrypted warning. */
private fun beginPaidExportFlow(
    exportPasswordRequired: MutableState<Boolean>,
    registryStep: MutableState<RegistryExportStep>,
) {
    // Toggle on gives FORMAT_CHOICE, where the user can still pick a plain file; toggle off gives
    // PLAIN_WARNING directly.
    registryStep.value = if (exportPasswordRequired.value) {
        RegistryExportStep.FORMAT_CHOICE
    } else {
        RegistryExportStep.PLAIN_WARNING
    }
}

/**
 * Chooses among three outcomes from the master password gate: export when a password is available,
 * open setup when the gate reports setup is needed, otherwise end the flow without exporting.
 */
private fun performEncryptedBackupExport(
    showMasterPasswordSetup: MutableState<Boolean>,
    registryStep: MutableState<RegistryExportStep>,
    backupRoutine: BackupRoutine,
    hosts: SettingsScreenHosts,
    exportDirPath: String,
    env: PlatformEnvironment,
) {
    val password = MasterPasswordExportGate.currentPassword()
    when {
        password != null -> {
            // Payload creation, the zip write and sharing are wrapped together, so any exception
            // from them turns into a toast rather than escaping the click handler.
            runCatching {
                val payload = backupRoutine.createManualBackupReturningPayload().second
                val base = backupRoutine.portableBackupFileBaseName()
                // The password is passed to the zip writer as a char array built from the gate's
                // string.
                val path = hosts.writePortableBackupEncryptedZip(exportDirPath, base, payload, password.toCharArray())
                if (path == null) {
                    env.showToast("Couldn’t open a share target. Try again or use another app.")
                } else {
                    env.showToast("Backup saved.")
                    hosts.sharePortableBackupFile(
                        path,
                        "N78-Ops registry backup",
                        "Attached: password-protected N78-Ops registry backup. Keep your N78-Ops master password (from setup) with this file.",
                    )
                }
            }.getOrElse {
                env.showToast("Couldn’t open a share target. Try again or use another app.")
            }
            // Reset after success, a null path and a caught exception alike, which closes the
            // format choice dialog.
            registryStep.value = RegistryExportStep.NONE
        }
        // registryStep is left unchanged here; the setup dialog's callbacks either rerun this
        // function or reset the step.
        MasterPasswordExportGate.needsSetup() -> {
            showMasterPasswordSetup.value = true
        }
        else -> {
            // No password and no setup needed: the flow ends silently with no file and no toast.
            registryStep.value = RegistryExportStep.NONE
        }
    }
}
