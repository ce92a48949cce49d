/*
 * User-facing text for each backup outcome: saved, no folder chosen, no master password set, or a
 * general failure, matching safBackupRunResultMessage word for word.
 */
package com.solsaza.logic.backup

/**
 * Stable, user-facing copy for the SAF backup routine.
 */
object SafBackupRunMessages {
    const val success: String =
        "Backup saved to your folder."
    const val missingFolder: String =
        "Choose a backup folder under Settings → Backup folder first."
    const val missingMasterPassword: String =
        "Set a master password under Settings → Secure, then run backup again."
    const val failed: String =
        "Backup failed. Try again from Settings."
}
