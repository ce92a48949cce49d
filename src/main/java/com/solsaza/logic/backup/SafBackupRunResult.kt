package com.solsaza.logic.backup

/**
 * Outcome of a SAF backup run to the user's folder.
 */
enum class SafBackupRunResult {
    Success,
    MissingFolder,
    /**
     * Kept apart from MissingFolder because the user is sent to a different Settings screen.
     */
    MissingMasterPassword,
    Failed
}
