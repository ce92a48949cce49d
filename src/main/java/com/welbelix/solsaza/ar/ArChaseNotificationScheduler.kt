/*
 * Registers or cancels the periodic ArChaseDigestWorker job under one unique work name. The choice
 * depends on whether the AR chase feature is enabled for the given tier.
 */
package com.welbelix.solsaza.ar

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import java.util.concurrent.TimeUnit

private const val WORK_NAME = "n78_ar_chase_digest"

private const val CHANNEL_ID = "ar_chase_digest"

object ArChaseNotificationScheduler {

    fun sync(context: Context, tier: UserTier = FeatureManager.userTier) {
        val workManager = WorkManager.getInstance(context)
        // A tier without the feature cancels the unique work, so no digest run stays queued.
        if (!FeatureManager.isFeatureEnabled(P9Feature.AR_CHASE_AUTOMATION, tier)) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }

        val request = PeriodicWorkRequestBuilder<ArChaseDigestWorker>(
            7,
            TimeUnit.DAYS,
        ).build()

        // UPDATE keeps an already enqueued job under this name and updates its request rather than
        // adding a second one, so repeated sync calls do not multiply jobs.
        workManager.enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }
}
