/*
 * Builds the Android implementation of ScheduleScreenHosts, which the shared schedule screen calls
 * for platform work: toasts, the read-calendar permission, inserting or opening calendar events,
 * the back handler, the orphan-event dialog and registry access. Permission state lives in
 * remembered Compose state; a live check seeds it and the permission launcher's result updates it,
 * so hasReadCalendarPermission returns the latest known answer. The dialog is passed in as a
 * lambda, and it calls the screen's refresh callback only after the event opens in the calendar
 * app.
 */
package com.welbelix.solsaza.platform

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.solsaza.logic.ClientManager
import com.solsaza.logic.FileRegistry
import com.solsaza.logic.RegistryManager
import com.solsaza.platform.android.calendar.CalendarEventOpenIntent
import com.solsaza.platform.android.calendar.CalendarInsertIntent
import com.solsaza.ui.screens.ScheduleScreenHosts

/**
 * Android hooks for the schedule screen: toasts, the read-calendar permission,
 * calendar insert/open intents, the orphan event dialog and registry access.
 */
@Composable
fun rememberAndroidScheduleScreenHosts(): ScheduleScreenHosts {
    val ctx = LocalContext.current
    // The application context goes to platformContext and FileRegistry, while ctx is kept for
    // toasts and for starting calendar activities.
    val appCtx = ctx.applicationContext
    // remember keeps the first check across recompositions, so after that only the launcher
    // callback below changes this value.
    var readPermissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED
        )
    }

    // The launcher is registered during composition, and its result writes into
    // readPermissionGranted, which recomposes anything reading it.
    val readCalendarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        readPermissionGranted = granted
    }

    return ScheduleScreenHosts(
        platformContext = appCtx,
        showToast = { message ->
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
        },
        requestReadCalendarPermission = {
            readCalendarLauncher.launch(Manifest.permission.READ_CALENDAR)
        },
        hasReadCalendarPermission = { readPermissionGranted },
        launchCalendarInsert = { request ->
            CalendarInsertIntent.launch(ctx, request)
        },
        openCalendarEvent = { systemEventId ->
            val id = systemEventId.toLongOrNull()
            id != null && CalendarEventOpenIntent.openInCalendarApp(ctx, id)
        },
        systemBackHandler = backHandlerAndroid,
        orphanCalendarEventDeleteDialog = { pendingEventId, onDismissDialog, refresh ->
            AndroidOrphanCalendarEventDeleteDialog(
                pendingEventId = pendingEventId,
                onDismissDialog = onDismissDialog,
                onDeleted = refresh,
            )
        },
        ensureRegistryManager = {
            ClientManager.registryManager ?: RegistryManager(FileRegistry(appCtx))
        },
    )
}

@Composable
private fun AndroidOrphanCalendarEventDeleteDialog(
    pendingEventId: String?,
    onDismissDialog: () -> Unit,
    onDeleted: () -> Unit,
) {
    val ctx = LocalContext.current
    // With no pending id, nothing is drawn, so the caller shows the dialog just by setting an id.
    val triggerId = pendingEventId ?: return
    AlertDialog(
        onDismissRequest = onDismissDialog,
        title = { Text("Delete from calendar?") },
        text = {
            Text(
                "This appointment is no longer in SolsaZa. You can remove the event from your calendar app. " +
                    "Choose \"Open\" to view or delete it in your calendar (your account may still sync the change). " +
                    "If \"Open\" fails, open your calendar and delete the event directly.",
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    val eventId = triggerId.toLongOrNull()
                    if (eventId == null) {
                        // A non-numeric id cannot be opened, so the dialog closes after the toast
                        // and refresh is not called.
                        Toast.makeText(
                            ctx,
                            "Couldn’t open that event. Open it in your calendar app or check account sync, then try again.",
                            Toast.LENGTH_LONG,
                        ).show()
                        onDismissDialog()
                    } else if (CalendarEventOpenIntent.openInCalendarApp(ctx, eventId)) {
                        Toast.makeText(
                            ctx,
                            "Opened in your calendar app — delete the event there if you no longer need it.",
                            Toast.LENGTH_LONG,
                        ).show()
                        // Closing comes before refresh; the event has only been opened, and
                        // deleting it still happens in the calendar app.
                        onDismissDialog()
                        onDeleted()
                    } else {
                        // On a failed open, the dialog stays up so the user can retry Open or
                        // press Cancel.
                        Toast.makeText(
                            ctx,
                            "Couldn’t open that event. Open it in your calendar app or check account sync, then try again.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                },
            ) { Text("Open") }
        },
        dismissButton = { TextButton(onClick = onDismissDialog) { Text("Cancel") } },
    )
}
