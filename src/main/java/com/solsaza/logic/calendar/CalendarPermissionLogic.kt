/*
 * Turns a permission status into yes/no answers, and both DENIED and SHOW_RATIONALE need a runtime
 * prompt.
 */
package com.solsaza.logic.calendar

object CalendarPermissionLogic {
    fun isGranted(status: CalendarPermissionStatus): Boolean = status == CalendarPermissionStatus.GRANTED

    fun needsRuntimePrompt(status: CalendarPermissionStatus): Boolean =
        status != CalendarPermissionStatus.GRANTED
}
