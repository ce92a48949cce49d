/*
 * Re-arms job reminder alarms through the scheduler after boot, clock or time-zone changes, and
 * app updates.
 */
package com.welbelix.solsaza.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class JobArrivalReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action matches no branch and does nothing.
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> JobArrivalReminderScheduler.sync(context.applicationContext)
        }
    }
}
