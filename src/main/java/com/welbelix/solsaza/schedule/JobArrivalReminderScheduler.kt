/*
 * Rebuilds the full set of head-out alarms from current client data. It cancels alarms for every
 * known client quote, asks JobArrivalReminderEngine for upcoming reminders, and sets one
 * alarm-clock alarm per reminder, up to a cap. Each alarm carries a PendingIntent to
 * JobArrivalReminderReceiver whose request code comes from the client and quote ids, and the
 * receiver calls sync again after firing. The boot receiver also triggers sync, and sync does
 * nothing until the app is provisioned.
 */
package com.welbelix.solsaza.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.welbelix.solsaza.MainActivity
import com.solsaza.logic.ClientManager
import com.solsaza.logic.JobArrivalReminderEngine
import com.solsaza.logic.ProvisioningManager

/**
 * Schedules on-device alarms to remind the operator to head out before jobs.
 * Uses [AlarmManager.setAlarmClock] so reminders fire on time and appear in the system
 * clock / lock-screen alarm surface (like a native alarm). Cancels previously scheduled
 * alarms on each [sync] before rescheduling.
 */
object JobArrivalReminderScheduler {
    private const val TAG = "JobArrivalReminder"
    /**
     * Only the first 48 reminders, in the order the engine returns them, get an alarm; the rest
     * are not scheduled on this pass.
     */
    private const val MAX_ALARMS = 48

    fun sync(context: Context) {
        if (!ProvisioningManager.isAppProvisioned()) return
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling happens before the empty and permission checks, so stale alarms are cleared
        // even when nothing new gets scheduled.
        cancelAllKnown(appContext, alarmManager)

        val reminders = JobArrivalReminderEngine.upcomingReminders(ClientManager.getAllClients())
        if (reminders.isEmpty()) {
            Log.d(TAG, "No upcoming job reminders to schedule")
            return
        }

        // From API 31, setAlarmClock throws without the exact-alarm permission, so the whole batch
        // is skipped and the earlier cancellation leaves no alarms set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            Log.w(TAG, "Exact alarms not allowed — enable Alarms & reminders for N78-Ops in system settings")
            return
        }

        JobArrivalReminderNotifier.ensureChannel(appContext)

        var scheduled = 0
        for (reminder in reminders.take(MAX_ALARMS)) {
            val rangeLabel =
                JobArrivalReminderNotifier.timeRangeLabelFor(reminder.clientId, reminder.quoteId)
            val fireIntent =
                JobArrivalReminderReceiver.fireIntent(
                    context = appContext,
                    clientId = reminder.clientId,
                    quoteId = reminder.quoteId,
                    clientName = reminder.clientDisplayName,
                    scheduledDateKey = reminder.scheduledDateKey,
                    timeRangeLabel = rangeLabel,
                )
            val requestCode = JobArrivalReminderReceiver.requestCode(reminder.clientId, reminder.quoteId)
            val operation =
                PendingIntent.getBroadcast(
                    appContext,
                    requestCode,
                    fireIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            // The alarm-clock info's show intent uses requestCode + 1 and opens MainActivity when
            // the user taps the alarm in the system clock UI.
            val showIntent =
                PendingIntent.getActivity(
                    appContext,
                    requestCode + 1,
                    Intent(appContext, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            try {
                alarmManager.setAlarmClock(
                    AlarmManager.AlarmClockInfo(reminder.triggerAtEpochMillis, showIntent),
                    operation,
                )
                scheduled++
            } catch (e: SecurityException) {
                Log.w(TAG, "Failed to schedule reminder for ${reminder.quoteId}", e)
            }
        }
        Log.i(TAG, "Scheduled $scheduled job arrival reminder(s)")
    }

    /**
     * The cancel intent has no extras but the same component, action and request code as the one
     * set in sync. PendingIntent matching ignores extras, so cancel finds that alarm. Only the
     * client and quote pairs that ClientManager still returns are covered.
     */
    private fun cancelAllKnown(context: Context, alarmManager: AlarmManager) {
        for (client in ClientManager.getAllClients()) {
            for (quote in client.quotes) {
                val requestCode =
                    JobArrivalReminderReceiver.requestCode(client.id, quote.quoteId)
                val fireIntent =
                    Intent(context, JobArrivalReminderReceiver::class.java).apply {
                        action = JobArrivalReminderReceiver.ACTION_FIRE
                    }
                val operation =
                    PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        fireIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                alarmManager.cancel(operation)
            }
        }
    }
}
