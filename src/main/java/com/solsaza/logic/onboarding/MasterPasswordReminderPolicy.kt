package com.solsaza.logic.onboarding

import com.solsaza.logic.ClientManager
import com.solsaza.security.VaultSecurity

/**
 * First-run master password: sets the password, clears the deferral flag
 * and resets the first-PDF-shared flag.
 */
object MasterPasswordReminderPolicy {

    fun completeInitialMasterPasswordSetup(newPassword: String): Boolean {
        // If the password isn't set, neither flag changes.
        if (!VaultSecurity.setMasterPassword(newPassword)) return false
        OnboardingManager().markMasterPasswordDeferred(false)
        // An empty value resets the flag, because reads only treat "true" as shared. With no
        // registry this is skipped and true is still returned.
        ClientManager.registryManager?.saveData(OnboardingKeys.FIRST_PDF_SHARED, "")
        return true
    }

    /** Same as [completeInitialMasterPasswordSetup]. */
    fun completeDeferredPasswordSetup(newPassword: String): Boolean =
        completeInitialMasterPasswordSetup(newPassword)
}
