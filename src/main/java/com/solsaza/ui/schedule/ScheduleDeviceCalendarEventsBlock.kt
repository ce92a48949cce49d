/*
 * Shows the device calendar appointments for one day that belong to the in-app schedule, with
 * actions to clear or delete each one. A LaunchedEffect fetches appointments into deviceEvents
 * again whenever the date, the registry persist sequence or the hidden-event revision changes.
 * Each row then picks at most one of Remove or Delete, and may add Open. Remove goes through a
 * local confirmation dialog that clears the quote's scheduled day and notifies the caller. Delete
 * goes through a dialog supplied by the screen hosts. Nothing is drawn while the filtered list is
 * empty.
 */
package com.solsaza.ui.schedule

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.core.OpsDates
import com.solsaza.logic.ClientManager
import com.solsaza.logic.DeviceCalendarHiddenEventsPersistence
import com.solsaza.logic.InAppScheduleLines
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.calendar.CalendarProvider
import com.solsaza.logic.calendar.DeviceCalendarLocalDate
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.logic.schedule.ScheduleCalendarTitleFilter
import com.solsaza.ui.AppTimeFormat
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.electricCyan
import com.solsaza.ui.graphiteText
import com.solsaza.ui.cardStroke
import com.solsaza.ui.textDim
import com.solsaza.ui.screens.LocalScheduleScreenHosts
import com.solsaza.ui.theme.AppTextSizes
import kotlinx.datetime.LocalDate

/**
 * Device-calendar events on [date] that belong to the in-app schedule, with a help dialog and
 * per-event Remove / Delete / Open actions.
 */
@Composable
fun ScheduleDeviceCalendarEventsBlock(
    date: LocalDate,
    hiddenDeviceCalendarEventRevision: Int,
    onHiddenDeviceCalendarEvent: () -> Unit,
    onQuoteScheduleClearedOnDay: (LocalDate, String) -> Unit,
    registryManager: RegistryManager,
    use24HourClock: Boolean,
    showOpenInDeviceCalendar: Boolean = true,
) {
    val hosts = LocalScheduleScreenHosts.current
    val platformContext = hosts.platformContext
    val zone = OpsDates.systemTimeZone()
    // Collected so that every registry persist gives a new key below, which makes hidden ids,
    // quote lookups and clear targets get read again.
    val registryPersistSeq by ClientManager.registryPersistSeqFlow.collectAsState()
    // Uses the same keys as the LaunchedEffect, so any key change resets the list to empty until
    // the new fetch finishes; the block is hidden during that gap.
    var deviceEvents by remember(date, registryPersistSeq, hiddenDeviceCalendarEventRevision) {
        mutableStateOf<List<IndAppointment>>(emptyList())
    }
    // Holds (client id, quote id) as destructured at the confirm dialog; null means no Remove
    // confirmation is open. Keyed on date, so a pending confirmation is dropped when the day
    // changes.
    var pendingDeviceJobClear by remember(date) {
        mutableStateOf<Pair<String, String>?>(null)
    }
    // Trimmed system id of the event awaiting Delete confirmation; null means none is pending, and
    // switching days clears it.
    var pendingDeleteOrphanSystemId by remember(date) { mutableStateOf<String?>(null) }
    // The help dialog closes when the day or the Open mode changes.
    var showDeviceCalendarHelp by remember(date, showOpenInDeviceCalendar) { mutableStateOf(false) }

    LaunchedEffect(date, registryPersistSeq, hiddenDeviceCalendarEventRevision) {
        // Without read permission the list is emptied and nothing is queried, so the whole block
        // renders nothing.
        if (!hosts.hasReadCalendarPermission()) {
            deviceEvents = emptyList()
            return@LaunchedEffect
        }
        // The query range can reach past the day itself, which is why each appointment is checked
        // again against date in the local zone below.
        val (qStart, qEnd) = OpsDates.deviceDayDetailQueryRangeMillis(date, zone)
        // If normalization gives null, the plain ISO string of date is used as the key.
        val dateStr = JobScheduleRules.normalizeScheduleDateKey(date.toString()) ?: date.toString()
        // Hidden ids are matched against the trimmed systemId, so padding on a provider id does
        // not stop a match.
        val hiddenIds = DeviceCalendarHiddenEventsPersistence.loadHiddenEventIds(registryManager)
        val tz = zone
        // Filter order is: same local day, internal only, personal-title exclusions dropped,
        // hidden ids dropped, sorted by start time, and last the per-day job filter, which gets
        // the normalized date key.
        deviceEvents =
            CalendarProvider(platformContext)
                .fetchDeviceAppointments(qStart, qEnd)
                .filter { DeviceCalendarLocalDate.forAppointment(it, tz) == date }
                .filter { it.isInternal }
                .filterNot { ScheduleCalendarTitleFilter.isPersonalExclusion(it.title) }
                .filterNot { hiddenIds.contains(it.systemId.trim()) }
                .sortedBy { it.startTime }
                .filter { ev -> passesScheduleDeviceJobFilter(ev, dateStr) }
    }

    // Everything below, dialogs included, is composed only while the list is non-empty; if a
    // refetch empties the list, any open dialog goes away with it.
    if (deviceEvents.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                "Your calendar app (N78-Ops)",
                color = electricCyan,
                fontSize = AppTextSizes.sm,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            IconButton(
                onClick = { showDeviceCalendarHelp = true },
                modifier = Modifier.size(40.dp),
            ) {
                Text(
                    "i",
                    color = textDim,
                    fontSize = AppTextSizes.md,
                    fontWeight = FontWeight.Bold,
                    fontStyle = FontStyle.Italic,
                )
            }
        }
        if (showDeviceCalendarHelp) {
            AlertDialog(
                onDismissRequest = { showDeviceCalendarHelp = false },
                confirmButton = {
                    TextButton(onClick = { showDeviceCalendarHelp = false }) { Text("OK") }
                },
                title = { Text("Calendar events") },
                text = {
                    Text(
                        if (showOpenInDeviceCalendar) {
                            "Tap Remove when it appears to clear this day on the quote inside N78-Ops first. " +
                                "Open only jumps to your system calendar app, where delete is often blocked for synced accounts."
                        } else {
                            "Remove clears scheduling inside N78-Ops for this job. It does not remove the event from your device calendar app."
                        },
                        color = textDim,
                        fontSize = AppTextSizes.sm,
                    )
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        for (ev in deviceEvents) {
            // Used only to decide whether Open is shown: for example " 42 " parses to 42 and shows
            // Open, while a non-numeric id gives null and hides it.
            val rowId = ev.systemId.trim().toLongOrNull()
            val titleTrim = ev.title.trim()
            // A null result here makes quoteStillOnInAppSchedule false below.
            val qidFromTitle = JobScheduleRules.parseQuoteIdFromJobTitle(titleTrim)
            val quoteStillOnInAppSchedule =
                qidFromTitle != null && ClientManager.findQuoteByQuoteId(qidFromTitle) != null
            // Resolved from the untrimmed title and the plain ISO date, not from the normalized
            // key used in the fetch.
            val deviceJobClearTarget =
                InAppScheduleLines.resolveScheduleClearTargetForDeviceJobTitle(ev.title, date.toString())
            // Delete is offered only if there is no clear target, the trimmed title starts with
            // "JOB:", the id is not blank, and no quote is found for the parsed id. A title with
            // no parseable quote id also counts as not found here.
            val showDeleteOrphanOnly =
                deviceJobClearTarget == null &&
                    titleTrim.startsWith("JOB:") &&
                    ev.systemId.isNotBlank() &&
                    !quoteStillOnInAppSchedule
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            ) {
                // The start time is formatted in the same zone used for the day filter, following
                // the 12/24-hour setting.
                Text(
                    AppTimeFormat.formatInstantTime(ev.startTime, zone, use24HourClock) + " · ${ev.title}",
                    color = graphiteText,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                // Remove takes precedence over Delete, so a row never shows both.
                if (deviceJobClearTarget != null) {
                    // The click only stores the target; nothing changes until the dialog is
                    // confirmed.
                    Button(
                        onClick = { pendingDeviceJobClear = deviceJobClearTarget },
                        colors = SolsaZaFilledPrimaryButtonColors(),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, cardStroke),
                        modifier = Modifier.align(Alignment.End),
                    ) {
                        Text("Remove", fontSize = AppTextSizes.sm, maxLines = 1)
                    }
                    Spacer(Modifier.height(4.dp))
                } else if (showDeleteOrphanOnly) {
                    Button(
                        onClick = { pendingDeleteOrphanSystemId = ev.systemId.trim() },
                        colors = SolsaZaFilledPrimaryButtonColors(),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, cardStroke),
                        modifier = Modifier.align(Alignment.End),
                    ) {
                        Text("Delete", fontSize = AppTextSizes.sm, maxLines = 1)
                    }
                    Spacer(Modifier.height(4.dp))
                }
                // Open appears in either case when allowed, including next to Remove or Delete.
                if (showOpenInDeviceCalendar && rowId != null) {
                    Button(
                        onClick = {
                            if (!hosts.openCalendarEvent(ev.systemId.trim())) {
                                hosts.showToast("Couldn’t open that event. Try your calendar app.")
                            }
                        },
                        modifier = Modifier.align(Alignment.End),
                    ) {
                        Text("Open", fontSize = AppTextSizes.sm, maxLines = 1)
                    }
                }
            }
        }

        // On confirm, the schedule is cleared first, then the undo handoff is recorded, then the
        // caller is told the day and quote id, and only then does the dialog close. Cancel or
        // dismiss leaves the quote untouched.
        pendingDeviceJobClear?.let { (cid, qid) ->
            AlertDialog(
                onDismissRequest = { pendingDeviceJobClear = null },
                confirmButton = {
                    Button(
                        onClick = {
                            ClientManager.clearQuoteScheduledDate(cid, qid)
                            QuoteScheduleUndoHandoff.recordQuoteScheduleAfterPersistence(cid, qid)
                            onQuoteScheduleClearedOnDay(date, qid)
                            pendingDeviceJobClear = null
                        },
                    ) { Text("Remove") }
                },
                dismissButton = {
                    Button(onClick = { pendingDeviceJobClear = null }) { Text("Cancel") }
                },
                title = { Text("Remove from schedule?") },
                text = { Text("This clears the scheduled day on the quote in N78-Ops.") },
            )
        }

        // Always composed while the list is shown; pendingEventId being null or not is passed to
        // the host, which decides whether a dialog appears.
        OrphanCalendarEventDeleteDialog(
            pendingEventId = pendingDeleteOrphanSystemId,
            onDismissDialog = { pendingDeleteOrphanSystemId = null },
            onDeleted = {
                pendingDeleteOrphanSystemId = null
                onHiddenDeviceCalendarEvent()
            },
        )
    }
}

/**
 * Delete confirmation for a device calendar event whose job quote is no longer in the app;
 * the dialog itself is supplied by [LocalScheduleScreenHosts].
 */
@Composable
internal fun OrphanCalendarEventDeleteDialog(
    pendingEventId: String?,
    onDismissDialog: () -> Unit,
    onDeleted: () -> Unit,
) {
    val hosts = LocalScheduleScreenHosts.current
    // The arguments are forwarded unchanged, so the host owns both the dialog's look and the
    // deletion itself.
    hosts.orphanCalendarEventDeleteDialog(pendingEventId, onDismissDialog, onDeleted)
}
