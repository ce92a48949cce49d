package com.solsaza.logic

import kotlin.time.Clock

/**
 * Decides when to auto-lock after 30 seconds of inactivity
 * and locks the business note on screen exit.
 */
class AutoLockLogic {
    val lockDelayMillis = 30000L

    /**
     * Checks if the current session has been inactive long enough to trigger a lock.
     */
    fun shouldTriggerAutoLock(lastInteractionTime: Long): Boolean {
        val currentTime = Clock.System.now().toEpochMilliseconds()
        // Strictly greater, so exactly 30,000 ms idle does not lock. A future timestamp never
        // locks.
        return (currentTime - lastInteractionTime) > lockDelayMillis
    }

    /**
     * Locks the business note in the given registry.
     */
    fun onScreenExit(registry: NoteStateRegistry) {
        registry.isBusinessNoteLocked = true
    }
}
