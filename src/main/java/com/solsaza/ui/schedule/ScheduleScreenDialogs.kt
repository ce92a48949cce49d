/*
 * Composable AlertDialog wrappers for the schedule screen, each built from fixed text and
 * caller-supplied callbacks. None of them hold state: the caller decides when a dialog is shown
 * and removes it through the callbacks. Most use the shared 16 dp rounded shape, the elevated card
 * color and the filled primary button style. The calendar handoff dialog alone reaches the
 * platform, through the screen hosts taken from the composition local.
 */
package com.solsaza.ui.schedule

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.solsaza.logic.schedule.ScheduleMovePick
import com.solsaza.logic.schedule.SchedulePastDateCommit
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.cardElevated
import com.solsaza.ui.screens.LocalScheduleScreenHosts

/** Warns before saving a new schedule on a past calendar date. */
@Composable
fun SchedulePastDateCommitDialog(
    pending: SchedulePastDateCommit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside the dialog and pressing Cancel both call onDismiss, so the caller sees the
    // same outcome for either; only the confirm button calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Schedule a past date?") },
        text = { Text("Are you sure you want to schedule a job on a past date?") },
        confirmButton = {
            Button(onClick = onConfirm, colors = SolsaZaFilledPrimaryButtonColors()) { Text("Yes, schedule") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = cardElevated,
    )
}

/** Confirms unscheduling a job before the move is applied. */
@Composable
fun ScheduleUnscheduleMoveConfirmDialog(
    pick: ScheduleMovePick,
    onDismiss: () -> Unit,
    onConfirm: (ScheduleMovePick) -> Unit,
) {
    // The confirm button hands the same pick this dialog was given back to onConfirm, so the
    // callback acts on exactly the move that was confirmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Unschedule?") },
        text = {
            Text("Unschedule this job? It will move to the unscheduled list for the week.")
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(pick) },
                colors = SolsaZaFilledPrimaryButtonColors(),
            ) { Text("Unschedule") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = cardElevated,
    )
}

/**
 * Shows fixed help text with a single OK button; both OK and tapping outside call onDismiss, so
 * there is nothing to confirm or cancel.
 */
@Composable
fun ScheduleFilterManagedHelpDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Schedule filters") },
        text = {
            Text(
                "The calendar keeps up to three quick filters beside Filters (repeat cadence on a job, your tradesman list, external calendar sync). " +
                    "There is no separate visibility toggle: while you are signed out, a quick chip removes its filter from the active chain even when you still have a mode selected. " +
                    "The last row opens Filters in-app, then All Jobs, Calendar, Unscheduled, and Settings for broader job discovery. " +
                    "Mode controls how a filter is applied when it is enabled; enable toggles it on or off. The two combine when a view shows jobs (the background filter refresh does not override mode selections). " +
                    "Select filter jobs while signed in. When nothing is selected, the calendar shows the full unfiltered week. " +
                    "On this device, you only see jobs you own. The full catalog stays in the cloud.",
            )
        },
        confirmButton = {
            Button(onClick = onDismiss, colors = SolsaZaFilledPrimaryButtonColors()) { Text("OK") }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = cardElevated,
    )
}

/**
 * Offers to add a just-saved job to a device calendar app. Confirming asks the hosts to launch a
 * calendar insert for handoff.request and then always calls onAddToCalendar, whether or not an app
 * opened. Decline and tapping outside call onDismiss instead.
 */
@Composable
internal fun ScheduleCalendarHandoffDialog(
    handoff: PendingCalendarHandoff,
    onDismiss: () -> Unit,
    onAddToCalendar: () -> Unit,
) {
    // Read here during composition because CompositionLocal.current is composable and cannot be
    // called inside the onClick lambda below.
    val hosts = LocalScheduleScreenHosts.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add to device calendar?") },
        text = {
            Text(
                "Schedule saved. Open Google Calendar (or your " +
                    "default calendar app) to add this job and keep a night-before reminder on " +
                    "your device? It will open in the background while you keep using N78-Ops.\n\n" +
                    "You can decline if you only want the in-app saved confirmation for now.",
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    val launched = hosts.launchCalendarInsert(handoff.request)
                    if (!launched) {
                        // A false result from launchCalendarInsert only adds this toast;
                        // onAddToCalendar still runs next, so the caller does the same follow-up
                        // whether or not a calendar app opened.
                        hosts.showToast(
                            "No calendar app is available to add this event. " +
                                "Your job is still saved in N78-Ops.",
                        )
                    }
                    onAddToCalendar()
                },
                colors = SolsaZaFilledPrimaryButtonColors(),
            ) { Text("Add to Google Calendar") }
        },
        dismissButton = {
            Button(onClick = onDismiss) { Text("Decline") }
        },
    )
}
