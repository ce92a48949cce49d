package com.solsaza.logic.calendar

/**
 * Tracks a proposed change or the result of a commit.
 */
data class RescheduleState(
    val originalAppointment: IndAppointment,
    val proposedStartTime: Long,
    val conflictStatus: ConflictResult = ConflictResult.None
) {
    /**
     * Any recorded conflict, whatever its kind, makes the proposed change invalid.
     */
    val isChangeValid: Boolean get() = conflictStatus is ConflictResult.None
}
