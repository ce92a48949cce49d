/*
 * One master switch drives the financial privacy mode. Engaging it also locks business notes, but
 * disengaging leaves the note lock unchanged.
 */
package com.solsaza.logic

class MasterPrivacyRegistry(
    private val financialRegistry: UtilityRegistry,
    private val noteRegistry: NoteStateRegistry,
) {
    var isMasterLockEngaged: Boolean = false

    fun toggleMasterPrivacy() {
        isMasterLockEngaged = !isMasterLockEngaged
        financialRegistry.isPrivacyModeEnabled = isMasterLockEngaged
        if (isMasterLockEngaged) noteRegistry.isBusinessNoteLocked = true
    }
}
