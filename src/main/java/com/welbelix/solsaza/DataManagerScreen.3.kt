package com.welbelix.solsaza

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.UserFacingMessages
import com.solsaza.logic.calendar.CalendarProvider
import com.solsaza.logic.core.HealthCheckEngine
import com.solsaza.ui.PlatformEnvironment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun beginRestoreHealthCheckImpl(
    context: Context,
    pendingRestoreData: MutableState<String?>,
    healthReport: MutableState<com.solsaza.logic.core.HealthReport?>,
    showHealthCheck: MutableState<Boolean>,
) {
    val calendarProvider = CalendarProvider(context)
    // Device events from 30 days back to 60 days ahead.
    val thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
    val sixtyDaysFromNow = System.currentTimeMillis() + (60L * 24 * 60 * 60 * 1000)
    val deviceEvents = calendarProvider.fetchDeviceAppointments(thirtyDaysAgo, sixtyDaysFromNow)
    val backup = readPendingRestoreData(pendingRestoreData)
    // With no pending backup the check still runs, comparing an empty appointment list against the
    // device events.
    val backupAppointments =
        backup?.let { com.solsaza.logic.core.RestoreEngine.restoredAppointmentsFromBackupJson(it) } ?: emptyList()
    // The report is written before the dialog flag so the dialog never opens without a report.
    writeHealthReport(healthReport, HealthCheckEngine.runPreRestoreCheck(backupAppointments, deviceEvents))
    writeShowHealthCheck(showHealthCheck, true)
}

private fun performRestoreFromPendingImpl(
    registryManager: RegistryManager,
    context: Context,
    pendingRestoreData: MutableState<String?>,
    restoreDespiteConflicts: MutableState<Boolean>,
    onRestoreComplete: () -> Unit,
    env: PlatformEnvironment,
    showHealthCheck: MutableState<Boolean>,
    showRestoreConflictConfirm: MutableState<Boolean>,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
) {
    // Nothing pending means nothing to restore.
    val backup = readPendingRestoreData(pendingRestoreData) ?: return
    val registry = registryManager
    val calendarProvider = CalendarProvider(context)
    // Device events from 30 days back to 60 days ahead.
    val thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
    val sixtyDaysFromNow = System.currentTimeMillis() + (60L * 24 * 60 * 60 * 1000)
    val deviceEvents = calendarProvider.fetchDeviceAppointments(thirtyDaysAgo, sixtyDaysFromNow)
    // The override is read and then reset before the restore starts, so it applies to this one
    // attempt only.
    val force = readRestoreDespiteConflicts(restoreDespiteConflicts)
    writeRestoreDespiteConflicts(restoreDespiteConflicts, false)
    com.solsaza.logic.core.RestoreEngine.restoreFromBackup(
        backup,
        registry,
        deviceEvents,
        force,
    ) { result ->
        writeShowHealthCheck(showHealthCheck, false)
        writeShowRestoreConflictConfirm(showRestoreConflictConfirm, false)
        writePendingRestoreData(pendingRestoreData, null)
        when (result) {
            is com.solsaza.logic.core.RestoreResult.Success -> {
                Toast.makeText(context, "Restore completed.", Toast.LENGTH_SHORT).show()
                // The file list is refreshed before onRestoreComplete so the caller sees the
                // restored data.
                refreshData(dataDir, files, dataRefreshTick)
                onRestoreComplete()
            }
            is com.solsaza.logic.core.RestoreResult.Blocked -> {
                Toast
                    .makeText(
                        context,
                        "Restore was stopped because a safety check failed. Try another backup or ask for help.",
                        Toast.LENGTH_LONG,
                    ).show()
            }
            is com.solsaza.logic.core.RestoreResult.Error -> {
                env.showErrorDialog(
                    title = "Restore Failed",
                    message = UserFacingMessages.restoreFailedWithDetail(result.message),
                )
            }
        }
    }
}

// Resumes the calendar-dependent operation that was waiting for the permission prompt.
private fun onCalendarReadPermissionResult(
    env: PlatformEnvironment,
    pendingCalendarReadOp: MutableState<PendingCalendarReadOp?>,
    context: Context,
    pendingRestoreData: MutableState<String?>,
    healthReport: MutableState<com.solsaza.logic.core.HealthReport?>,
    showHealthCheck: MutableState<Boolean>,
    registryManager: RegistryManager,
    restoreDespiteConflicts: MutableState<Boolean>,
    onRestoreComplete: () -> Unit,
    showRestoreConflictConfirm: MutableState<Boolean>,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    granted: Boolean,
) {
    // Denial drops the pending op, so a later grant does not resume this request.
    if (!granted) {
        env.showErrorDialog(
            title = "Permission Denied",
            message = "Calendar permission is off. N78-Ops can still save jobs; turn on calendar access in system Settings to add device events or use restore checks.",
        )
        writePendingCalendarReadOp(pendingCalendarReadOp, null)
        return
    }
    when (readPendingCalendarReadOp(pendingCalendarReadOp)) {
        // No op was waiting, so a grant has nothing to resume.
        null -> {}
        PendingCalendarReadOp.HEALTH_CHECK ->
            beginRestoreHealthCheckImpl(context, pendingRestoreData, healthReport, showHealthCheck)
        PendingCalendarReadOp.RESTORE_RUN ->
            performRestoreFromPendingImpl(
                registryManager = registryManager,
                context = context,
                pendingRestoreData = pendingRestoreData,
                restoreDespiteConflicts = restoreDespiteConflicts,
                onRestoreComplete = onRestoreComplete,
                env = env,
                showHealthCheck = showHealthCheck,
                showRestoreConflictConfirm = showRestoreConflictConfirm,
                dataDir = dataDir,
                files = files,
                dataRefreshTick = dataRefreshTick,
            )
    }
    // Cleared after running so each pending op runs at most once.
    writePendingCalendarReadOp(pendingCalendarReadOp, null)
}

private fun onImportBackupPicked(
    scope: CoroutineScope,
    context: Context,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    uri: Uri?,
) {
    // A null Uri means the picker was closed without a choice.
    if (uri == null) return
    scope.launch {
        importBackup(context, uri, dataDir, files, dataRefreshTick)
    }
}

private fun ensureCalendarReadPermission(
    activity: Activity?,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    pendingCalendarReadOp: MutableState<PendingCalendarReadOp?>,
    showCalendarReadRationale: MutableState<Boolean>,
    op: PendingCalendarReadOp,
    thenRun: () -> Unit,
) {
    // Already granted: any stale pending op is cleared and the work runs now.
    if (hasCalendarReadPermission(context)) {
        writePendingCalendarReadOp(pendingCalendarReadOp, null)
        thenRun()
        return
    }
    // Recorded before any prompt so the permission result knows which operation to resume.
    writePendingCalendarReadOp(pendingCalendarReadOp, op)
    // Without an Activity no rationale can be asked for, so the system prompt is launched
    // directly.
    val shouldRationale =
        activity?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(it, android.Manifest.permission.READ_CALENDAR)
        } ?: false
    if (shouldRationale) {
        // The rationale is shown instead of the system prompt; the op stays pending.
        writeShowCalendarReadRationale(showCalendarReadRationale, true)
    } else {
        calendarReadPermissionLauncher.launch(android.Manifest.permission.READ_CALENDAR)
    }
}

private fun beginRestoreHealthCheck(
    context: Context,
    pendingRestoreData: MutableState<String?>,
    healthReport: MutableState<com.solsaza.logic.core.HealthReport?>,
    showHealthCheck: MutableState<Boolean>,
    activity: Activity?,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingCalendarReadOp: MutableState<PendingCalendarReadOp?>,
    showCalendarReadRationale: MutableState<Boolean>,
) {
    // The permission was just found missing, so thenRun only runs if it is granted by the time
    // ensureCalendarReadPermission checks again; otherwise the work resumes through the
    // HEALTH_CHECK pending op.
    if (!hasCalendarReadPermission(context)) {
        ensureCalendarReadPermission(
            activity = activity,
            calendarReadPermissionLauncher = calendarReadPermissionLauncher,
            context = context,
            pendingCalendarReadOp = pendingCalendarReadOp,
            showCalendarReadRationale = showCalendarReadRationale,
            op = PendingCalendarReadOp.HEALTH_CHECK,
        ) {
            beginRestoreHealthCheckImpl(context, pendingRestoreData, healthReport, showHealthCheck)
        }
        return
    }
    beginRestoreHealthCheckImpl(context, pendingRestoreData, healthReport, showHealthCheck)
}

private fun performRestoreFromPending(
    context: Context,
    registryManager: RegistryManager,
    pendingRestoreData: MutableState<String?>,
    restoreDespiteConflicts: MutableState<Boolean>,
    onRestoreComplete: () -> Unit,
    env: PlatformEnvironment,
    showHealthCheck: MutableState<Boolean>,
    showRestoreConflictConfirm: MutableState<Boolean>,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    activity: Activity?,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingCalendarReadOp: MutableState<PendingCalendarReadOp?>,
    showCalendarReadRationale: MutableState<Boolean>,
) {
    // As with the health check, the normal resume path is the RESTORE_RUN pending op in the
    // permission result.
    if (!hasCalendarReadPermission(context)) {
        ensureCalendarReadPermission(
            activity = activity,
            calendarReadPermissionLauncher = calendarReadPermissionLauncher,
            context = context,
            pendingCalendarReadOp = pendingCalendarReadOp,
            showCalendarReadRationale = showCalendarReadRationale,
            op = PendingCalendarReadOp.RESTORE_RUN,
        ) {
            performRestoreFromPendingImpl(
                registryManager = registryManager,
                context = context,
                pendingRestoreData = pendingRestoreData,
                restoreDespiteConflicts = restoreDespiteConflicts,
                onRestoreComplete = onRestoreComplete,
                env = env,
                showHealthCheck = showHealthCheck,
                showRestoreConflictConfirm = showRestoreConflictConfirm,
                dataDir = dataDir,
                files = files,
                dataRefreshTick = dataRefreshTick,
            )
        }
        return
    }
    performRestoreFromPendingImpl(
        registryManager = registryManager,
        context = context,
        pendingRestoreData = pendingRestoreData,
        restoreDespiteConflicts = restoreDespiteConflicts,
        onRestoreComplete = onRestoreComplete,
        env = env,
        showHealthCheck = showHealthCheck,
        showRestoreConflictConfirm = showRestoreConflictConfirm,
        dataDir = dataDir,
        files = files,
        dataRefreshTick = dataRefreshTick,
    )
}

private fun runStressInject(
    scope: CoroutineScope,
    stressInjectRunning: MutableState<Boolean>,
    onStressInjectComplete: () -> Unit,
    context: Context,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    block: suspend () -> String,
) {
    // A run already in progress makes this call a no-op.
    if (readStressInjectRunning(stressInjectRunning)) return
    scope.launch {
        writeStressInjectRunning(stressInjectRunning, true)
        try {
            val summary =
                withContext(Dispatchers.IO) {
                    block()
                }
            refreshData(dataDir, files, dataRefreshTick)
            onStressInjectComplete()
            Toast.makeText(context, summary, Toast.LENGTH_LONG).show()
        } finally {
            writeStressInjectRunning(stressInjectRunning, false)
        }
    }
}
