/*
 * Handles the broadcast that each scheduled alarm fires. It unpacks the client, quote and display
 * extras that fireIntent packed, posts the notification, and then asks the scheduler to re-sync.
 * requestCode ties together the alarm PendingIntent, its cancellation and the notification id, so
 * all three must be built from the same client and quote ids.
 */
package com.welbelix.solsaza.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class JobArrivalReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTION_FIRE) return
        val clientId = intent.getStringExtra(EXTRA_CLIENT_ID).orEmpty()
        val quoteId = intent.getStringExtra(EXTRA_QUOTE_ID).orEmpty()
        val clientName = intent.getStringExtra(EXTRA_CLIENT_NAME).orEmpty()
        val scheduledDate = intent.getStringExtra(EXTRA_SCHEDULED_DATE).orEmpty()
        // Missing extras were turned into empty strings above, so an intent without both ids ends
        // here without notifying.
        if (clientId.isBlank() || quoteId.isBlank()) return
        JobArrivalReminderNotifier.show(
            context.applicationContext,
            clientId = clientId,
            quoteId = quoteId,
            clientName = clientName,
            scheduledDateKey = scheduledDate,
            timeRangeLabel = intent.getStringExtra(EXTRA_TIME_RANGE),
        )
        // Re-syncing after firing rebuilds the alarm set from current data, so the other upcoming
        // reminders stay armed.
        JobArrivalReminderScheduler.sync(context.applicationContext)
    }

    companion object {
        const val ACTION_FIRE = "com.welbelix.solsaza.JOB_ARRIVAL_REMINDER"

        const val EXTRA_CLIENT_ID = "clientId"
        const val EXTRA_QUOTE_ID = "quoteId"
        const val EXTRA_CLIENT_NAME = "clientName"
        const val EXTRA_SCHEDULED_DATE = "scheduledDate"
        const val EXTRA_TIME_RANGE = "timeRange"

        /**
         * Int addition wraps on overflow, so the result can be any Int, including a negative one;
         * for example, an xor of 5 yields 31005.
         */
        fun requestCode(clientId: String, quoteId: String): Int =
            31000 + (clientId.hashCode() xor quoteId.hashCode())

        fun fireIntent(
            context: Context,
            clientId: String,
            quoteId: String,
            clientName: String,
            scheduledDateKey: String,
            timeRangeLabel: String?,
        ): Intent =
            Intent(context, JobArrivalReminderReceiver::class.java).apply {
                action = ACTION_FIRE
                putExtra(EXTRA_CLIENT_ID, clientId)
                putExtra(EXTRA_QUOTE_ID, quoteId)
                putExtra(EXTRA_CLIENT_NAME, clientName)
                putExtra(EXTRA_SCHEDULED_DATE, scheduledDateKey)
                putExtra(EXTRA_TIME_RANGE, timeRangeLabel)
            }
    }
}
