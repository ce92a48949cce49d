/*
 * Keeps a master shield flag that any call switches on, but only a biometric success or the
 * matching backup PIN switches off.
 */
package com.solsaza.logic.core

class SecurityRegistry(
    private val util: UtilityRegistry,
    private val notes: NoteRegistry,
    private val backupPin: String
) {
    var isMasterShieldActive = false

    fun toggleShield(biometricSuccess: Boolean = false, pinInput: String? = null) {
        if (!isMasterShieldActive) {
            isMasterShieldActive = true
        } else {
            if (biometricSuccess || pinInput == backupPin) {
                isMasterShieldActive = false
            }
        }
        // Sync runs even when an unlock attempt fails.
        sync()
    }

    private fun sync() {
        util.isPrivacyModeEnabled = isMasterShieldActive
        // Set true on every sync, whether the shield went on or off.
        notes.isBusinessNoteLocked = true
    }
}
