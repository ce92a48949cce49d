/*
 * Supplies the pieces of the schedule screen that deal with the device calendar and with moving a
 * session. It has two help composables, a text that explains how Remove and Open differ and a
 * button that dismisses that text. Three plain helpers only write to the MutableState objects the
 * caller passes in, or open an event and show a toast if that fails. A callout shows the start and
 * end time of one slot of a move session.
 */
package com.welbelix.solsaza

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.AppTimeFormat
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.textDim
import com.solsaza.platform.android.calendar.CalendarEventOpenIntent
import com.solsaza.ui.theme.AppTextSizes
import java.time.Instant
import java.time.ZoneId

@Composable
private fun deviceCalendarHelpText(showOpenInDeviceCalendar: Boolean) {
    Text(
        text = if (showOpenInDeviceCalendar) {
            "Tap Remove when it appears to clear this day on the quote inside N78-Ops first. Open only jumps to your system calendar app, where delete is often blocked for synced accounts."
        } else {
            "Remove clears scheduling inside N78-Ops for this job. It does not remove the event from your device calendar app."
        },
        color = textDim,
        fontSize = AppTextSizes.sm,
    )
}

@Composable
private fun deviceCalendarHelpDismissButton(showDeviceCalendarHelp: MutableState<Boolean>) {
    // The lambda is keyed on the state object, so it is rebuilt only when a different MutableState
    // is passed in. Setting the value to false is all it does, and whoever reads that state
    // decides whether the help stays visible.
    val dismissDeviceHelp = remember(showDeviceCalendarHelp) { { showDeviceCalendarHelp.value = false } }
    TextButton(
        onClick = dismissDeviceHelp,
        content = { Text(text = "Got it", fontSize = AppTextSizes.md) },
    )
}

/**
 * Only records the (String, String) target in the shared state; nothing is cleared inside this
 * function.
 */
private fun requestDeviceJobClear(
    scheduleClearTarget: Pair<String, String>,
    pendingDeviceJobClear: MutableState<Pair<String, String>?>,
) {
    pendingDeviceJobClear.value = scheduleClearTarget
}

private fun openDeviceEventInCalendar(context: Context, rowId: Long?) {
    // A false result from openInCalendarApp is treated as failure, and the only response is a
    // short toast.
    if (!CalendarEventOpenIntent.openInCalendarApp(context, rowId)) {
        Toast.makeText(context, "Couldn\u2019t open that event. Try your calendar app.", Toast.LENGTH_SHORT).show()
    }
}

private fun hideOrphanDeviceCalendarEvent(
    onHiddenDeviceCalendarEvent: () -> Unit,
    pendingDeleteOrphanSystemId: MutableState<String?>,
) {
    // The pending orphan id is reset before the caller's callback runs.
    pendingDeleteOrphanSystemId.value = null
    onHiddenDeviceCalendarEvent()
}

@Composable
private fun MoveSessionDaySheetCallout(
    session: ScheduleMoveSession,
    slotIndex: Int,
    use24HourClock: Boolean,
) {
    // The zone is read once per composition lifetime, so a later change to the device time zone is
    // not picked up here.
    val zone: ZoneId = remember { ZoneId.systemDefault() }
    // The formatter is rebuilt only when the clock preference changes.
    val timeFormatter = remember(use24HourClock) { AppTimeFormat.timeFormatter(use24HourClock) }
    // Shows the start–end time of the selected slot, if that slot exists.
    session.slots.getOrNull(slotIndex)?.let { slot ->
        val start = Instant.ofEpochMilli(slot.startEpochMillis).atZone(zone).toLocalTime()
        // Only times of day are kept, so a slot running from 22:00 to 01:00 appears as "22:00 –
        // 01:00" with no date.
        val end = Instant.ofEpochMilli(slot.endEpochMillis).atZone(zone).toLocalTime()
        // The spacers sit inside let, so an out-of-range slotIndex renders nothing at all, not
        // even an empty gap.
        Spacer(Modifier.height(4.dp))
        Text(
            text = "${start.format(timeFormatter)} \u2013 ${end.format(timeFormatter)}",
            color = graphiteText,
            fontSize = AppTextSizes.sm,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
    }
}
