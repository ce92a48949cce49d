/*
 * Decides whether to ask for POST_NOTIFICATIONS. It returns true only on Android 13 or later, once
 * the app is provisioned, while the permission is still not granted, and when the engine reports
 * at least one upcoming reminder.
 */
package com.welbelix.solsaza.schedule

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.solsaza.logic.ClientManager
import com.solsaza.logic.JobArrivalReminderEngine
import com.solsaza.logic.ProvisioningManager

/** Whether to prompt for notifications after quotes/bookings exist and reminders can be scheduled. */
object JobArrivalReminderPermission {
    fun shouldRequest(context: Context): Boolean {
        // Below API 33 the notification permission is granted at install, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (!ProvisioningManager.isAppProvisioned()) return false
        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return JobArrivalReminderEngine.upcomingReminders(ClientManager.getAllClients()).isNotEmpty()
    }
}
