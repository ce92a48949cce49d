/*
 * Holds click and dismissal helpers for the schedule screen, plus a dialog that deletes a calendar
 * event row. To delete, OrphanCalendarEventDeleteDialog passes the confirm click to
 * onDeleteClicked. If WRITE_CALENDAR is already granted, the deletion runs at once. Otherwise the
 * event id is parked in idAwaitingWritePermission and the permission request is launched.
 * handlePermissionResult then takes that id and deletes the event if the user granted access. The
 * handoff helpers each clear pendingCalendarHandoff before calling the handoff's onDone.
 */
package com.welbelix.solsaza

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.solsaza.logic.calendar.CalendarProvider
import com.solsaza.platform.android.calendar.CalendarInsertIntent
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Grid focus is cleared first, so the clicked day becomes the only highlighted date.
 */
private fun clearFocusAndSelectDate(
    clicked: LocalDate,
    scheduleMonthGridFocusDate: MutableState<LocalDate?>,
    selectedDate: MutableState<LocalDate?>,
) {
    setScheduleMonthGridFocusDate(scheduleMonthGridFocusDate, null)
    setSelectedDate(selectedDate, clicked)
}

/**
 * The pending handoff is cleared before onDone runs, so a new handoff set by onDone is not wiped
 * out afterwards.
 */
private fun completeHandoffDone(
    h: PendingCalendarHandoff,
    pendingCalendarHandoff: MutableState<PendingCalendarHandoff?>,
) {
    setPendingCalendarHandoff(pendingCalendarHandoff, null)
    h.onDone()
}

private fun launchCalendarHandoff(
    context: Context,
    h: PendingCalendarHandoff,
    pendingCalendarHandoff: MutableState<PendingCalendarHandoff?>,
) {
    setPendingCalendarHandoff(pendingCalendarHandoff, null)
    // The pending state is already null here. A failed launch therefore leaves nothing behind
    // except the toast, and onDone still runs on both paths.
    val opened = CalendarInsertIntent.launch(context, h.request)
    if (!opened) {
        Toast.makeText(
            context,
            "No calendar app is available to add this event. Your job is still saved in N78-Ops.",
            Toast.LENGTH_LONG,
        ).show()
    }
    h.onDone()
}

private fun dismissHandoff(
    h: PendingCalendarHandoff,
    pendingCalendarHandoff: MutableState<PendingCalendarHandoff?>,
) {
    setPendingCalendarHandoff(pendingCalendarHandoff, null)
    h.onDone()
}

/**
 * Acts as a two-stage cancel. When a move pick or session is active, only the move state is
 * dropped, and the slot index goes back to 0. A second call, with no move left, then clears focus
 * and the selected date.
 */
private fun clearMoveState(
    scheduleMovePick: MutableState<ScheduleMovePick?>,
    scheduleMoveSession: MutableState<ScheduleMoveSession?>,
    scheduleMoveSlotIndex: MutableIntState,
    scheduleMonthGridFocusDate: MutableState<LocalDate?>,
    selectedDate: MutableState<LocalDate?>,
) {
    if (getScheduleMovePick(scheduleMovePick) == null && getScheduleMoveSession(scheduleMoveSession) == null) {
        setScheduleMonthGridFocusDate(scheduleMonthGridFocusDate, null)
        setSelectedDate(selectedDate, null)
    } else {
        setScheduleMovePick(scheduleMovePick, null)
        setScheduleMoveSession(scheduleMoveSession, null)
        setScheduleMoveSlotIndex(scheduleMoveSlotIndex, 0)
    }
}

@Composable
private fun OrphanCalendarEventDeleteDialog(
    pendingEventId: String?,
    onDismissDialog: () -> Unit,
    onDeleted: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Carries the event id across the permission request, from the confirm click to the launcher
    // callback.
    val idAwaitingWritePermission = remember { mutableStateOf<String?>(null) }
    // Built once with the first context and reused for every delete from this dialog.
    val provider = remember { CalendarProvider(context) }
    // This is registered before the null check below, so the result callback stays registered even
    // while pendingEventId is null. The dialog is dismissed before the permission answer arrives.
    val writeCalendarLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            handlePermissionResult(
                scope = scope,
                context = context,
                idAwaitingWritePermission = idAwaitingWritePermission,
                onDeleted = onDeleted,
                provider = provider,
                granted = granted,
            )
        },
    )
    // A null id means no dialog is shown. A non-null id opens the confirm dialog for that event.
    if (pendingEventId == null) return
    AlertDialog(
        onDismissRequest = onDismissDialog,
        title = { Text("Delete this calendar event?") },
        text = {
            Text(
                "This will remove the event row from your device calendar. " +
                    "If you do not have Calendar permission yet, you will be asked once.",
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    onDeleteClicked(
                        context = context,
                        scope = scope,
                        sid = pendingEventId,
                        onDismissDialog = onDismissDialog,
                        writeCalendarLauncher = writeCalendarLauncher,
                        onDeleted = onDeleted,
                        provider = provider,
                        idAwaitingWritePermission = idAwaitingWritePermission,
                    )
                },
            ) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = onDismissDialog) { Text("Cancel") } },
    )
}

private fun getIdAwaitingWritePermission(idAwaitingWritePermission: MutableState<String?>): String? {
    return idAwaitingWritePermission.value
}

private fun setIdAwaitingWritePermission(idAwaitingWritePermission: MutableState<String?>, value: String?) {
    idAwaitingWritePermission.value = value
}

// Deletes the event remembered before the permission request, once the user has answered it.
private fun handlePermissionResult(
    scope: CoroutineScope,
    context: Context,
    idAwaitingWritePermission: MutableState<String?>,
    onDeleted: () -> Unit,
    provider: CalendarProvider,
    granted: Boolean,
) {
    // The id is read and cleared before any check, so it is used for one permission answer at
    // most. For example, a denial both drops the id and shows the toast.
    val id = getIdAwaitingWritePermission(idAwaitingWritePermission)
    setIdAwaitingWritePermission(idAwaitingWritePermission, null)
    // Nothing is pending, or the id is blank, so there is no row to delete.
    if (id == null || id.isBlank()) return
    if (!granted) {
        Toast.makeText(
            context,
            "Calendar permission to change events is required to delete this row.",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // The deletion runs on the dialog's remembered coroutine scope, off this callback.
    scope.launch {
        deleteOrphanCalendarEvent(
            context = context,
            onDeleted = onDeleted,
            provider = provider,
            eventId = id,
        )
    }
}

private fun onDeleteClicked(
    context: Context,
    scope: CoroutineScope,
    sid: String,
    onDismissDialog: () -> Unit,
    writeCalendarLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onDeleted: () -> Unit,
    provider: CalendarProvider,
    idAwaitingWritePermission: MutableState<String?>,
) {
    // With permission already held, no id is parked. The dialog is closed inside the coroutine,
    // and then the event is deleted directly.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        scope.launch {
            onDismissDialog()
            deleteOrphanCalendarEvent(
                context = context,
                onDeleted = onDeleted,
                provider = provider,
                eventId = sid,
            )
        }
    } else {
        // Keep the id so the permission callback can finish the deletion.
        setIdAwaitingWritePermission(idAwaitingWritePermission, sid)
        // The dialog closes before the system prompt. The deletion then finishes only in
        // handlePermissionResult, using the id parked above.
        onDismissDialog()
        writeCalendarLauncher.launch(Manifest.permission.WRITE_CALENDAR)
    }
}
