/*
 * Tracks a business note lock that starts locked. Notes save only while unlocked.
 */
package com.solsaza.logic

class NoteStateRegistry {
    var isBusinessNoteLocked: Boolean = true

    fun toggleLock() { isBusinessNoteLocked = !isBusinessNoteLocked }
    fun canSaveNote(): Boolean = !isBusinessNoteLocked
}
