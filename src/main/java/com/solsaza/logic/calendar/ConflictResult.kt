/*
 * An overlap check returns either None or the conflicting event, flagged internal or not.
 */
package com.solsaza.logic.calendar

sealed class ConflictResult {
    object None : ConflictResult()
    data class Found(val conflictingEvent: IndAppointment, val isInternalConflict: Boolean) : ConflictResult()
}
