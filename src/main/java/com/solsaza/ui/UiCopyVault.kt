package com.solsaza.ui

import com.solsaza.core.UserTier

/**
 * User-visible copy for the Secure Data Hub, identity vault / master password flows, and related prompts.
 */
object UiCopyVault {

    const val headerMain = "Secure values"

    /** Plain-language labels for an entry's name and stored value. */
    const val labelKey = "Name"

    const val labelValue = "What to store"

    const val commitToVault = "Save to secure storage"

    /** Plain-language button label. */
    const val deletePermanently = "Delete permanently"

    /**
     * The key is shown unchanged inside curly quotes. For example, "Bank PIN" gives "Permanently
     * delete “Bank PIN” from secure storage?"
     */
    fun deleteEntryQuestion(key: String): String =
        "Permanently delete “$key” from secure storage?"

    const val confirmDeleteEntryTitle = "Delete this entry?"

    const val emergencyLockTitle = "Lock secure storage now?"

    /**
     * This is the only non-constant entry here. It varies by tier and is delegated to
     * SecureDataHubTierPresentation, so the vault card and settings subtitle share one source.
     */
    fun settingsEntrySubtitleForTier(tier: UserTier): String =
        SecureDataHubTierPresentation.vaultCardSubtitle(tier)

    const val settingsEntryTitle = "Secure storage"

    const val terminateSession = "Lock secure storage"

    const val injectionTerminalTitle = "Sample data entry"

    /** Biometric unlock button. */
    const val biometricUnlock = "Unlock with biometrics"

    /** Sample data entry shortcut. */
    const val headerInjection = "Add sample data"

    const val emergencyLockBody = "This locks secure storage and clears this session’s temporary data."

    /** Settings — change lock / backup password (plain language). */
    const val rotateCredentialsTitle = "Change master password"

    const val labelCurrentPassword = "Current password"

    const val labelNewPassword = "New password"

    const val labelConfirmPassword = "Confirm new password"

    const val verifyAccess = "Verify code"

    const val updateRegistry = "Save new password"

    const val changeBackupPassword = "Change backup password"

    const val backupAccessCode = "Backup access code"

    const val invalidCredentials = "That code didn’t match. Try again."

    const val passwordChangeSkippedTesting =
        "Testing mode: password strategy is skipped. Tap OK to close."
}
