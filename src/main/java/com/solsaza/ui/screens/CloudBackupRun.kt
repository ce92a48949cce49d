package com.solsaza.ui.screens

import androidx.compose.runtime.MutableState
import com.solsaza.logic.backup.safBackupRunResultMessage
import com.solsaza.ui.PlatformEnvironment

/** Sets the status label, runs [SettingsScreenHosts.runSafBackupNow], resets the label, and toasts the outcome. */
suspend fun runCloudBackup(
    hosts: SettingsScreenHosts,
    env: PlatformEnvironment,
    syncStatus: MutableState<String>
) {
    syncStatus.value = "Backing up…"
    val r = hosts.runSafBackupNow(true)
    // The label returns to "Ready" whatever r holds; success or failure is reported only through
    // the toast.
    syncStatus.value = "Ready"
    env.showToast(safBackupRunResultMessage(r))
}
