package com.solsaza.logic.calendar

/** Platform bridge for CALENDAR permission. */
interface CalendarPermissionHandler {
    /**
     * Reports the current state without prompting; requestPermission delivers its outcome through
     * onResult.
     */
    fun checkPermissionStatus(): CalendarPermissionStatus
    fun requestPermission(onResult: (Boolean) -> Unit)
}
