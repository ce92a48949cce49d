/*
 * Renders the QuickBooks settings: a switch that stores whether QuickBooks exports are on, and an
 * accountant panel that exports expenses to an IIF vault file, offers to undo the last export, and
 * edits four IIF account names. The panel runs the export as a small state machine held in
 * qbVaultExportStep: a card tap sets ChooseFormat, the format dialog leads either to
 * performEncryptedQbExport or to the PlainUnencrypted warning, and each finished or cancelled path
 * resets the step to None. performEncryptedQbExport receives the panel's own MutableState holders,
 * so it can close the flow or open the master-password setup dialog. All data comes from
 * ClientManager.registryManager; when that is null, the parts that need it are hidden or show an
 * error.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.core.FeatureManager
import com.solsaza.core.OpsDates
import com.solsaza.core.UserTier
import com.solsaza.export.MasterPasswordExportGate
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.QuickBooksVault
import com.solsaza.logic.toQuickBooksVaultTransaction
import com.solsaza.logic.export.QuickBooksFeatureGate
import com.solsaza.registry.RegistryBackedInternalSettings
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.graphiteText
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.textDim
import com.solsaza.ui.dialogs.MasterPasswordSetupDialog
import com.solsaza.ui.theme.AppTextSizes

/**
 * Draws nothing when the registry manager is null. profileRevision keys both the settings lookup
 * and the local switch state, so a new revision reloads the stored flag instead of keeping the
 * previous profile's value.
 */
@Composable
internal fun QuickBooksExportsToggleRow(profileRevision: Int = 0) {
    val registry = ClientManager.registryManager ?: return
    // Looked up again only when the registry instance or profileRevision changes, so ordinary
    // recompositions reuse the same settings object.
    val settings = remember(registry, profileRevision) { registry.settings }
    // Local mirror of the stored flag that drives the Switch and the help text; it is recreated
    // with a fresh stored value whenever profileRevision changes.
    var quickBooksEnabled by remember(profileRevision) { mutableStateOf(settings.quickBooksExportsEnabled) }
    var showHelp by remember { mutableStateOf(false) }
    // Runs once for each profileRevision value and copies the stored flag into the mirror again,
    // so the switch matches storage for the current revision.
    LaunchedEffect(profileRevision) {
        quickBooksEnabled = settings.quickBooksExportsEnabled
    }
    if (showHelp) {
        // The help text follows the switch's current position, so it describes what the present
        // setting does rather than what toggling would do.
        val body =
            if (quickBooksEnabled) "When on, **Today** shows incremental QuickBooks handoff, the dashboard **Accountant Data** tile and Settings **QuickBooks accountant export** are available, and **Save for accountant (ZIP)** can include QuickBooks Desktop `.iif` and journal `.csv` files."
            else
                "When off, QuickBooks `.iif`/journal files and QuickBooks handoff screens are hidden. **Save for accountant (ZIP)** still includes spreadsheet and HTML quote files. Turn on if you import into QuickBooks Desktop."
        SolsaZaHelpSheetDialog(
            onDismissRequest = { showHelp = false },
            title = "QuickBooks export",
            body = body,
            onConfirm = { showHelp = false },
        )
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        "QuickBooks export",
                        modifier = Modifier.weight(1f),
                        color = graphiteText,
                        fontSize = AppTextSizes.button,
                    )
                    SolsaZaHelpIconButton(
                        contentDescription = "Help: QuickBooks export",
                        onClick = { showHelp = true },
                    )
                }
            }
            // Writes the persisted setting and the local mirror in the same callback, so the
            // switch moves at once and a later reload reads the same value.
            Switch(
                checked = quickBooksEnabled,
                onCheckedChange = {
                    settings.quickBooksExportsEnabled = it
                    quickBooksEnabled = it
                },
            )
        }
    }
}

/**
 * Encrypted vault export, undo export, and IIF account names.
 */
@Composable
internal fun QuickBooksAccountantPanel(profileRevision: Int) {
    val env = LocalEnv.current
    val hosts = LocalSettingsScreenHosts.current
    // Export flow step. None means no export dialog is showing, ChooseFormat shows the format
    // choice, and PlainUnencrypted shows the warning before a plain export.
    val qbVaultExportStep = remember { mutableStateOf(QbVaultExportStep.None) }
    val showRewindQuickBooksExportDialog = remember { mutableStateOf(false) }
    val qbAccountsHelp = remember { mutableStateOf(false) }
    val showMasterPasswordSetup = remember { mutableStateOf(false) }
    // Captured once for each profileRevision. When it is null, the undo button, the undo dialog
    // and the account-name card are all left out.
    val qbRegistry = remember(profileRevision) { ClientManager.registryManager }

    // Always composed, and shown only when showMasterPasswordSetup is true. Dismissing it cancels
    // the whole export by resetting the step. Completing it calls performEncryptedQbExport again,
    // which reads the password fresh from MasterPasswordExportGate.
    MasterPasswordSetupDialog(
        visible = showMasterPasswordSetup.value,
        onDismiss = {
            showMasterPasswordSetup.value = false
            qbVaultExportStep.value = QbVaultExportStep.None
        },
        secureWindow = { hosts.secureWindow() },
        onComplete = {
            showMasterPasswordSetup.value = false
            performEncryptedQbExport(showMasterPasswordSetup, qbVaultExportStep, env, hosts)
        },
    )
    if (qbAccountsHelp.value) {
        SolsaZaHelpSheetDialog(
            onDismissRequest = { qbAccountsHelp.value = false },
            title = "QuickBooks account names (exports)",
            body =
                "Names used in accountant ZIP `.iif` rows for bank, income, open A/R, and sales tax. " +
                    "They should match your company file.",
            onConfirm = { qbAccountsHelp.value = false },
        )
    }
    // While any export step is active, secureWindow is requested on every recomposition, covering
    // the format dialog, the plain-file warning and the password setup that follows.
    if (qbVaultExportStep.value != QbVaultExportStep.None) {
        LocalSettingsScreenHosts.current.secureWindow()
    }
    if (qbVaultExportStep.value == QbVaultExportStep.ChooseFormat) {
        // Password-protected goes straight to the encrypted export, which itself decides whether
        // setup is needed. Plain file only moves on to the warning step and exports nothing yet.
        ExportFormatChoiceDialog(
            onDismiss = { qbVaultExportStep.value = QbVaultExportStep.None },
            onPasswordProtected = { performEncryptedQbExport(showMasterPasswordSetup, qbVaultExportStep, env, hosts) },
            onPlainFile = { qbVaultExportStep.value = QbVaultExportStep.PlainUnencrypted },
        )
    }
    if (qbVaultExportStep.value == QbVaultExportStep.PlainUnencrypted) {
        // On confirm, the step is reset first so the warning closes whether or not the export can
        // run.
        UnencryptedExportWarningDialog(
            onConfirm = {
                qbVaultExportStep.value = QbVaultExportStep.None
                val rm = ClientManager.registryManager
                if (rm == null) {
                    env.showErrorDialog("Note", "App data isn’t ready yet. Close the app completely, open it again, then try once more.")
                } else {
                    // Every expense entry is converted, with no filtering, into the transaction
                    // shape that QuickBooksVault consumes.
                    val txs = ExpenseRegistry(rm).getAllEntries().map { it.toQuickBooksVaultTransaction() }
                    val settings = RegistryBackedInternalSettings(rm)
                    val vault = QuickBooksVault(settings)
                    val bytes = vault.preparePlainIifExport(txs)
                    // The share name is a fixed prefix followed by the current epoch milliseconds,
                    // so repeated exports get distinct names.
                    hosts.shareQuickBooksPlainIif(bytes, "N78-Ops_qb_${OpsDates.epochMillisNow()}")
                }
            },
            onDismiss = { qbVaultExportStep.value = QbVaultExportStep.None },
        )
    }
    // The registry and the undo gate are checked again here as well as at the button, so the
    // dialog cannot show when the undo feature would be hidden.
    if (showRewindQuickBooksExportDialog.value && qbRegistry != null && shouldShowQuickBooksUndoLastExport(env)) {
        // Keyed on the registry instance, so the rewind acts on the same registry the panel loaded
        // for this revision.
        val rewindSettings = remember(qbRegistry) { RegistryBackedInternalSettings(qbRegistry) }
        val dShape = RoundedCornerShape(16.dp)
        AlertDialog(
            onDismissRequest = { showRewindQuickBooksExportDialog.value = false },
            title = { Text("Undo last QuickBooks export?", fontSize = AppTextSizes.button) },
            text = {
                Text(
                    "This clears the internal “recently exported” markers so your last export batch can be reviewed again. Nothing is deleted from your expense hub.",
                    fontSize = AppTextSizes.body,
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        rewindSettings.rewindQuickBooksExport()
                        showRewindQuickBooksExportDialog.value = false
                        env.showToast("Last export undone. Items have reappeared in the list.")
                    },
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text("Undo") }
            },
            dismissButton = {
                TextButton(onClick = { showRewindQuickBooksExportDialog.value = false }) { Text("Cancel") }
            },
            shape = dShape,
            containerColor = cardElevated,
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Tapping the card starts the export flow at the format choice. Nothing is built until a
        // format is picked.
        SettingsActionCard(
            title = "QuickBooks vault export",
            desc = "Builds an IIF from your expenses in memory. Each time you export, you choose password-protected or plain; Share opens when the file is ready.",
            icon = Icons.Default.AccountBalance,
            onClick = { qbVaultExportStep.value = QbVaultExportStep.ChooseFormat },
            helpContentDescription = "Help: QuickBooks vault export",
        )
        // Uses the same condition as the dialog guard, so the button and its dialog appear and
        // disappear together.
        if (qbRegistry != null && shouldShowQuickBooksUndoLastExport(env)) {
            Button(
                    onClick = { showRewindQuickBooksExportDialog.value = true },
                modifier = Modifier.align(Alignment.End),
                colors = SolsaZaFilledPrimaryButtonColors(),
            ) {
                Text("Undo last export")
            }
        }

        // Editable copies of the four IIF account names. They start empty and are filled by the
        // effect below; edits stay in memory until Save is pressed.
        var qbBank by remember { mutableStateOf("") }
        var qbIncome by remember { mutableStateOf("") }
        var qbAr by remember { mutableStateOf("") }
        var qbSalesTax by remember { mutableStateOf("") }
        // Reloads all four names whenever the registry instance changes. A missing key becomes an
        // empty string through orEmpty, and stored values are trimmed. With a null registry the
        // fields keep their current contents.
        LaunchedEffect(qbRegistry) {
            val r = qbRegistry ?: return@LaunchedEffect
            qbBank = r.loadData("QB_IIF_BANK_ACCNT").orEmpty().trim()
            qbIncome = r.loadData("QB_IIF_INCOME_ACCNT").orEmpty().trim()
            qbAr = r.loadData("QB_IIF_AR_ACCNT").orEmpty().trim()
            qbSalesTax = r.loadData("QB_IIF_SALES_TAX_ACCNT").orEmpty().trim()
        }
        // Because qbRegistry is a local val, this null check lets the Save handler below call
        // saveData on it directly.
        if (qbRegistry != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = cardElevated,
                border = BorderStroke(1.dp, cardStroke),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            "QuickBooks account names (exports)",
                            fontWeight = FontWeight.Bold,
                            fontSize = AppTextSizes.button,
                            color = cobaltPrimary,
                            modifier = Modifier.weight(1f),
                        )
                        SolsaZaHelpIconButton(
                            contentDescription = "Help: QuickBooks account names (exports)",
                            onClick = { qbAccountsHelp.value = true },
                        )
                    }
                    IndInputDefaults.UnboxedSettingsField(
                        value = qbBank,
                        onValueChange = { qbBank = it },
                        label = "Bank / cash (payments & checks)",
                        modifier = Modifier.fillMaxWidth(),
                    )
                    IndInputDefaults.UnboxedSettingsField(
                        value = qbIncome,
                        onValueChange = { qbIncome = it },
                        label = "Income account",
                        modifier = Modifier.fillMaxWidth(),
                    )
                    IndInputDefaults.UnboxedSettingsField(
                        value = qbAr,
                        onValueChange = { qbAr = it },
                        label = "Accounts receivable",
                        modifier = Modifier.fillMaxWidth(),
                    )
                    IndInputDefaults.UnboxedSettingsField(
                        value = qbSalesTax,
                        onValueChange = { qbSalesTax = it },
                        label = "Sales tax payable",
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Saves all four names together, each trimmed. Empty fields are written as
                    // empty strings, and the names are not validated.
                    Button(
                        onClick = {
                            qbRegistry.saveData("QB_IIF_BANK_ACCNT", qbBank.trim())
                            qbRegistry.saveData("QB_IIF_INCOME_ACCNT", qbIncome.trim())
                            qbRegistry.saveData("QB_IIF_AR_ACCNT", qbAr.trim())
                            qbRegistry.saveData("QB_IIF_SALES_TAX_ACCNT", qbSalesTax.trim())
                            env.showToast("QuickBooks account names saved.")
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = SolsaZaFilledPrimaryButtonColors(),
                    ) { Text("Save account names") }
                }
            }
        }
    }
}

/**
 * Whether "Undo last export" for QuickBooks vault is offered.
 */
fun shouldShowQuickBooksUndoLastExport(env: PlatformEnvironment): Boolean =
    !env.appBuild.premiumTestBuild || FeatureManager.userTier != UserTier.BASIC

/**
 * Has three outcomes. If a master password is available, it builds, encrypts and shares the
 * export. If no password is available and setup is needed, it opens the setup dialog. Otherwise it
 * quietly ends the flow. The caller's MutableState holders are changed directly, so this function
 * controls which dialogs show next.
 */
private fun performEncryptedQbExport(
    showMasterPasswordSetup: androidx.compose.runtime.MutableState<Boolean>,
    qbVaultExportStep: androidx.compose.runtime.MutableState<QbVaultExportStep>,
    env: PlatformEnvironment,
    hosts: SettingsScreenHosts,
) {
    val pw = MasterPasswordExportGate.currentPassword()
    if (pw != null) {
        // The step is reset before the export work, so the format dialog closes whether the export
        // then succeeds, fails, or finds no registry.
        qbVaultExportStep.value = QbVaultExportStep.None
        val rm = ClientManager.registryManager
        if (rm == null) {
            env.showErrorDialog("Note", "App data isn’t ready yet. Close the app completely, open it again, then try once more.")
        } else {
            val txs = ExpenseRegistry(rm).getAllEntries().map { it.toQuickBooksVaultTransaction() }
            val settings = RegistryBackedInternalSettings(rm)
            val vault = QuickBooksVault(settings)
            // Only the encryption step is guarded. Any exception becomes one generic error dialog,
            // and the early return skips the share.
            val bytes = try {
                vault.prepareSecureExport(txs, pw)
            } catch (_: Exception) {
                env.showErrorDialog("Export Failed", "Could not create the encrypted export on this device.")
                return
            }
            hosts.shareQuickBooksEncrypted(bytes, "N78-Ops_qb_${OpsDates.epochMillisNow()}")
        }
        return
    }
    // The step is left unchanged while setup is shown, so secureWindow stays requested. Finishing
    // setup calls back into this function, and dismissing it resets the step.
    if (MasterPasswordExportGate.needsSetup()) {
        showMasterPasswordSetup.value = true
    } else {
        qbVaultExportStep.value = QbVaultExportStep.None
    }
}

/** Accountant data section: intro text followed by the QuickBooks panel. */
@Composable
internal fun AccountantDataSubMenu(profileRevision: Int = 0) {
    // Places a fixed intro line above the QuickBooks panel and passes profileRevision on, so a
    // profile change reloads the panel's registry-backed state.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Everything here is for the handoff to QuickBooks Desktop: one encrypted export plus the account names written into that file.",
            color = textDim,
            fontSize = AppTextSizes.sm,
            lineHeight = AppTextSizes.lineSubtitle,
        )
        QuickBooksAccountantPanel(profileRevision = profileRevision)
    }
}

/**
 * Leaves the tier decision wholly to QuickBooksFeatureGate, so the route check and the QuickBooks
 * UI visibility share one rule.
 */
fun isQuickBooksSettingsRouteAllowed(tier: UserTier): Boolean =
    QuickBooksFeatureGate.isQuickBooksUiVisible(tier)

/**
 * Full-width settings card: [icon] (read out as [helpContentDescription]), bold [title] and [desc];
 * a tap anywhere runs [onClick].
 */
@Composable
private fun SettingsActionCard(
    title: String,
    desc: String,
    icon: ImageVector,
    onClick: () -> Unit,
    helpContentDescription: String,
) {
    // The click handler is attached to the Surface itself, so the whole card, padding included, is
    // the tap target.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon carries the card's only accessibility description, and the title and
            // description texts are read separately.
            Icon(icon, contentDescription = helpContentDescription, tint = cobaltPrimary)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = AppTextSizes.button, color = graphiteText)
                Text(desc, fontSize = AppTextSizes.sm, color = textDim)
            }
        }
    }
}
