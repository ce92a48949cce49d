package com.solsaza.ui.screens

import androidx.compose.runtime.MutableIntState
import com.solsaza.ui.PlatformEnvironment

/** Run a backup now and bump the backup health refresh counter. */
internal suspend fun runScheduledBackup(
  env: PlatformEnvironment,
  onRunScheduledBackup: suspend () -> Unit,
  backupHealthRefresh: MutableIntState,
) {
  env.showToast("Running backup…")
  onRunScheduledBackup()
  // Bumped only after the backup call returns; if it throws, no health refresh is triggered.
  backupHealthRefresh.intValue = backupHealthRefresh.intValue + 1
}
