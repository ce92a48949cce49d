package com.welbelix.solsaza

import android.app.ActivityManager
import android.content.Context
import android.os.StatFs

/** Memory and storage checks behind the shell's low-resource warnings. */
object ResourceChecks {
    /** The system's own low-memory flag ([ActivityManager.MemoryInfo.lowMemory]). */
    fun isSystemReportingLowMemory(context: Context): Boolean {
        val am = context.getSystemService(ActivityManager::class.java) ?: return false
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        return info.lowMemory
    }

    /** True when the app's internal storage has less than [CRITICAL_FREE_BYTES] free. */
    fun isInternalStorageCriticallyLow(context: Context): Boolean =
        StatFs(context.filesDir.absolutePath).availableBytes < CRITICAL_FREE_BYTES

    private const val CRITICAL_FREE_BYTES = 50L * 1024 * 1024
}
