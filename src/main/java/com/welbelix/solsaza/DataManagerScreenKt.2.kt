package com.welbelix.solsaza

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solsaza.core.UserTier
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.SecureDataHubTierPresentation
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.UiCopy

// Top bar of the data manager screen with help, backup, import and CSV export actions.
@Composable
fun DataManagerTopBar(
    userTier: UserTier,
    onReturnToDashboard: () -> Unit,
    onBack: () -> Unit,
    importBackupLauncher: ManagedActivityResultLauncher<String, *>,
    dataFilesHelpSheet: MutableState<Pair<String, String>?>,
    unencryptedExportWarningFor: MutableState<DataManagerEncryptedExportPrompt?>,
    exportFormatChoiceFor: MutableState<DataManagerEncryptedExportPrompt?>,
) {
    // The help sheet reuses hubPageTitle(userTier), so its heading matches this bar's title.
    StandardPageTopBar(
        title = SecureDataHubTierPresentation.hubPageTitle(userTier),
        onHome = onReturnToDashboard,
        onBack = onBack,
        actions = {
            SolsaZaHelpIconButton(
                "Help: Data & files",
                onOpen = { setDataFilesHelpSheet(dataFilesHelpSheet, SecureDataHubTierPresentation.hubPageTitle(userTier) to UiCopy.DataFiles.pageHelpBody) }
            )
            // Basic tier exports only unencrypted, so it goes straight to the warning.
            IconButton(
                onClick = {
                    if (userTier == UserTier.BASIC) {
                        // The prompt kind is stored with the warning, so one dialog can carry on
                        // with either a registry backup or a CSV export.
                        setUnencryptedExportWarning(unencryptedExportWarningFor, DataManagerEncryptedExportPrompt.REGISTRY_BACKUP)
                    } else {
                        // Other tiers choose a format first. This tap sets only the format-choice
                        // state and never the warning.
                        setExportFormatChoice(exportFormatChoiceFor, DataManagerEncryptedExportPrompt.REGISTRY_BACKUP)
                    }
                }
            ) { registryBackupIcon() }
            IconButton(
                onClick = { importBackupLauncher.launch("*/*") }
            ) { importBackupIcon() }
            IconButton(
                onClick = {
                    if (userTier == UserTier.BASIC) {
                        // Same tier gate as the backup button. Keep the two in step so a
                        // Basic-tier CSV export also passes through the unencrypted warning.
                        setUnencryptedExportWarning(unencryptedExportWarningFor, DataManagerEncryptedExportPrompt.CSV)
                    } else {
                        setExportFormatChoice(exportFormatChoiceFor, DataManagerEncryptedExportPrompt.CSV)
                    }
                }
            ) { csvIcon() }
        },
        centerTitle = false
    )
}
