/*
 * Reports the READ_CALENDAR permission state to the shared calendar logic, checked against the
 * given context; it cannot ask the user for the permission.
 */
package com.welbelix.solsaza.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.solsaza.logic.calendar.CalendarPermissionHandler
import com.solsaza.logic.calendar.CalendarPermissionStatus

class AndroidCalendarPermissionHandler(
    private val context: Context
) : CalendarPermissionHandler {

    override fun checkPermissionStatus(): CalendarPermissionStatus {
        return when (
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CALENDAR
            )
        ) {
            // Only an explicit grant maps to GRANTED, and any other result is treated as DENIED.
            PackageManager.PERMISSION_GRANTED ->
                CalendarPermissionStatus.GRANTED

            else ->
                CalendarPermissionStatus.DENIED
        }
    }

    /**
     * onResult is never called, so a caller that waits for it never gets an answer.
     */
    override fun requestPermission(onResult: (Boolean) -> Unit) {
        // Kept as a no-op so no Activity results are bound here.
    }
}
