package com.solsaza.ui.screens

import androidx.compose.runtime.Composable
import com.solsaza.core.UserTier
import com.solsaza.logic.backup.SafBackupRunResult

/**
 * Platform hooks for the settings screen, so it can call into the host without passing the full activity.
 * Every hook defaults to a no-op.
 */
data class SettingsScreenHosts(
    val secureWindow: @Composable () -> Unit = {},
    val systemBackHandler: @Composable (enabled: Boolean, onBack: () -> Unit) -> Unit = { _, _ -> },
    val paywallDialog: @Composable (currentTier: UserTier, onDismiss: () -> Unit) -> Unit = { _, _ -> },
    val privacyPolicyDialog: @Composable (onDismiss: () -> Unit) -> Unit = {},
    val businessLogoThumbnail: @Composable (uri: String?, size: Int, isPro: Boolean, onUpgrade: () -> Unit) -> Unit = { _, _, _, _ -> },
    val executeFactoryReset: () -> Unit = {},
    val onPickSafBackupFolder: (onPicked: () -> Unit) -> Unit = { _ -> },
    val safBackupFolderPicker: @Composable (enabled: Boolean, onThisPhone: () -> Unit, onOpenInstead: () -> Unit) -> Unit = { _, _, _ -> },
    val syncBackupSchedule: () -> Unit = {},
    val runSafBackupNow: suspend (replaceLastRunUri: Boolean) -> SafBackupRunResult = { SafBackupRunResult.MissingFolder },
    val sharePortableBackupFile: (absolutePath: String, mimeType: String, kind: String) -> Unit = { _, _, _ -> },
    val shareQuickBooksEncrypted: (ByteArray, String) -> Unit = { _, _ -> },
    val shareQuickBooksPlainIif: (ByteArray, String) -> Unit = { _, _ -> },
    val portableBackupExportDirPath: () -> String = { "N78-Ops-exports" },
    val writePortableBackupEncryptedZip: (fileName: String, dirPath: String, customersJson: String, passphrase: CharArray) -> String? = { _, _, _, _ -> null },
    val writePortableBackupPlainJson: (fileName: String, dirPath: String, customersJson: String) -> String? = { _, _, _ -> null },
)
