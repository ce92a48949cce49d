/*
 * Keeps a master shield flag and copies it into the financial registry's privacy mode whenever the
 * shield is engaged or an unlock is granted.
 */
package com.solsaza.logic

class SecurityRegistry(
    private val financialRegistry: UtilityRegistry,
    private val noteRegistry: NoteStateRegistry,
    private val backupPin: String
) {
    var isMasterShieldActive = false
        private set

    fun engageMasterShield() {
        isMasterShieldActive = true
        syncSubRegistries()
    }

    fun attemptUnlock(pinInput: String? = null, biometricSuccess: Boolean = false): Boolean {
        // A null PIN never equals the non-null backup PIN, so without a PIN only biometricSuccess
        // can grant access.
        val granted = biometricSuccess || pinInput == backupPin
        if (granted) {
            isMasterShieldActive = false
            syncSubRegistries()
        }
        return granted
    }

    private fun syncSubRegistries() {
        financialRegistry.isPrivacyModeEnabled = isMasterShieldActive
        noteRegistry.isBusinessNoteLocked = true
    }
}
