/*
 * Schedules the daily SAF backup worker under a unique name when the scheduled backup feature is
 * enabled for the tier, and cancels it otherwise.
 */
package com.welbelix.solsaza.backup

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import java.util.concurrent.TimeUnit

object BackupScheduleRegistrar {

    private const val WORK_NAME = "n78_scheduled_saf_backup"

    fun sync(context: Context, tier: UserTier = FeatureManager.userTier) {
        val workManager = WorkManager.getInstance(context)
        if (!FeatureManager.isFeatureEnabled(P9Feature.SCHEDULED_SAF_BACKUP, tier)) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }

        // This period only sets how often the worker wakes. BackupScheduleRunner still skips runs
        // that its stored frequency says are not due.
        val request = PeriodicWorkRequestBuilder<BackupScheduleWorker>(
            1,
            TimeUnit.DAYS,
        ).build()

        workManager.enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    /**
     * Input data key that the worker reads to bypass the due check. The periodic request above
     * sets no input data, so scheduled runs read false.
     */
    const val KEY_FORCE_RUN = "force_run"
}
