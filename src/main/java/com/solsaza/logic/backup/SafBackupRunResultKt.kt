/*
 * Maps each SafBackupRunResult to user-facing text; the exhaustive when stops compilation if a new
 * result lacks a message. These literals repeat SafBackupRunMessages separately, so edit both
 * together.
 */
@file:JvmName("SafBackupRunResultKt")

package com.solsaza.logic.backup

/** Stable, user-facing copy for [SafBackupRunResult]. */
fun safBackupRunResultMessage(result: SafBackupRunResult): String = when (result) {
    SafBackupRunResult.Success -> "Backup saved to your folder."
    SafBackupRunResult.MissingFolder -> "Choose a backup folder under Settings → Backup folder first."
    SafBackupRunResult.MissingMasterPassword ->
        "Set a master password under Settings → Secure, then run backup again."
    SafBackupRunResult.Failed -> "Backup failed. Try again from Settings."
}
