/*
 * Runs BackupScheduleRunner from WorkManager, passing the force flag from input data, and converts
 * its Outcome into a work Result.
 */
package com.welbelix.solsaza.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class BackupScheduleWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val force = inputData.getBoolean(BackupScheduleRegistrar.KEY_FORCE_RUN, false)
        return when (val outcome = BackupScheduleRunner.run(applicationContext, force = force)) {
            is BackupScheduleRunner.Outcome.Failed -> {
                // Only Failed outcomes change the result: transient ones retry and the rest fail.
                // Skips and a missing folder or password count as success.
                if (outcome.transient) Result.retry() else Result.failure()
            }
            else -> Result.success()
        }
    }
}
