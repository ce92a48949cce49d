/*
 * Builds and posts the high-importance "Time to head out" notification for one client quote;
 * tapping it opens MainActivity. The channel is created again on every show call, so posting works
 * even if the scheduler never ran first. Both the notification id and the tap PendingIntent come
 * from the receiver's request code, so each quote maps to one slot. timeRangeLabelFor is used at
 * scheduling time to read the quote's current time range for the alarm extras.
 */
package com.welbelix.solsaza.schedule

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.welbelix.solsaza.MainActivity
import com.welbelix.solsaza.R
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InAppScheduleLines
import com.solsaza.ui.UiCopy

object JobArrivalReminderNotifier {
    private const val CHANNEL_ID = "job_arrival_reminder"
    private const val NOTIFICATION_ID_BASE = 7200

    /**
     * Creating a channel whose id already exists does not create a duplicate, so calling this
     * repeatedly is harmless; the importance is fixed once the channel first exists.
     */
    fun ensureChannel(context: Context) {
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "Job reminders",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description =
                    "Head-out reminders before scheduled jobs (prep, travel, and your arrival lead time)."
            }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    fun show(
        context: Context,
        clientId: String,
        quoteId: String,
        clientName: String,
        scheduledDateKey: String,
        timeRangeLabel: String?,
    ) {
        ensureChannel(context)
        val openIntent =
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        val pendingOpen =
            PendingIntent.getActivity(
                context,
                JobArrivalReminderReceiver.requestCode(clientId, quoteId),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val title = "Time to head out"
        val body =
            UiCopy.Schedule.jobArrivalReminderNotificationBody(
                clientName = clientName.ifBlank { "Client" },
                quoteId = quoteId,
                timeRangeLabel = timeRangeLabel,
            )
        val notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(pendingOpen)
                .build()
        // Kotlin's % keeps the dividend's sign, so the offset lies in -999..999 and ids fall in
        // 6201..8199; for example, request code 31005 gives 7205. Quotes whose codes share a
        // remainder get the same id, and the later notify replaces the earlier notification.
        val id = NOTIFICATION_ID_BASE + (JobArrivalReminderReceiver.requestCode(clientId, quoteId) % 1000)
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    /**
     * Returns null when the client or the quote is no longer returned by ClientManager.
     */
    fun timeRangeLabelFor(clientId: String, quoteId: String): String? {
        val quote =
            ClientManager.getAllClients()
                .firstOrNull { it.id == clientId }
                ?.quotes
                ?.firstOrNull { it.quoteId == quoteId }
                ?: return null
        return InAppScheduleLines.formatQuoteScheduleTimeRange(quote)
    }
}
