/*
 * Posts an accounts receivable digest notification, but only when the AR chase feature is enabled
 * and at least one overdue row exists for today's date key. Overdue rows decide whether to notify.
 * A separate digest snapshot supplies the total outstanding, open count and overdue count that
 * fill the body text. The channel is created before each post. Every path returns success, so a
 * skipped or posted digest never leads WorkManager to retry.
 */
package com.welbelix.solsaza.ar

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.welbelix.solsaza.R
import com.welbelix.solsaza.ui.MoneyFormat
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.logic.ClientManager
import com.solsaza.logic.OverviewHubEngine
import com.solsaza.logic.ar.ArDigestEngine
import com.solsaza.logic.ar.OverdueAccountsEngine
import com.solsaza.ui.UiCopy

class ArChaseDigestWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // The flag is checked again at run time, so a run that is already queued does nothing
        // while the feature is off.
        if (!FeatureManager.isFeatureEnabled(P9Feature.AR_CHASE_AUTOMATION)) {
            return Result.success()
        }

        val clients = ClientManager.getAllClients()
        val todayKey = OverviewHubEngine.todayDateKey()
        val overdue = OverdueAccountsEngine.listOverdueRows(clients, todayKey)
        // Overdue rows only gate the notification. The numbers shown come from the snapshot built
        // below, not from this list.
        if (overdue.isEmpty()) {
            return Result.success()
        }

        val digest = ArDigestEngine.buildSnapshot(clients, todayKey)
        val totalLabel = MoneyFormat.formatUsd(digest.totalOutstanding)
        val body = UiCopy.Today.arDigestBody(totalLabel, digest.openCount, digest.overdueCount)

        val appCtx = applicationContext
        // Creating a channel whose id already exists does not make a duplicate, so calling this on
        // every run makes sure the channel exists before notify.
        ensureChannel(appCtx)

        val notification = NotificationCompat.Builder(applicationContext, "ar_chase_digest")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Accounts receivable")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // The id is fixed, so each new digest replaces the previous notification instead of
        // stacking.
        NotificationManagerCompat.from(applicationContext).notify(7101, notification)
        return Result.success()
    }

    private fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            "ar_chase_digest",
            "Payment reminders",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
