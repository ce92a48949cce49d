/*
 * Shows, for one day, the app's own device-calendar events, each with buttons to remove a job from
 * the in-app schedule, delete an orphaned job event or open the event in the calendar app. A
 * LaunchedEffect keyed on the date, the registry persist sequence and the hidden-event revision
 * reads the calendar provider, filters the results and stores them in state that drives the
 * rendering. Buttons only set pending state. The confirmation dialogs read that state, then call
 * ClientManager or the caller's callbacks.
 */
package com.welbelix.solsaza

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.welbelix.solsaza.calendar.DeviceCalendarLocalDate
import com.welbelix.solsaza.ui.AppTimeFormat
import com.welbelix.solsaza.ui.CardStroke
import com.welbelix.solsaza.ui.ElectricCyan
import com.welbelix.solsaza.ui.GraphiteText
import com.solsaza.logic.ClientManager
import com.solsaza.logic.DeviceCalendarHiddenEventsPersistence
import com.solsaza.logic.EventClassificationLogic
import com.solsaza.logic.InAppScheduleLines
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.logic.calendar.CalendarProvider
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.theme.AppTextSizes
import java.time.LocalDate
import java.time.ZoneId

/**
 * One shared instance, used below to drop events whose title it flags as a personal-calendar
 * exclusion.
 */
internal val indCalendarTitleExclusion = EventClassificationLogic()

/**
 * Lists the device calendar events of [date] with actions to clear in-app job schedules
 * or delete orphaned job events.
 */
@Composable
private fun ScheduleDeviceCalendarEventsBlock(
    date: LocalDate,
    hiddenDeviceCalendarEventRevision: Int,
    onHiddenDeviceCalendarEvent: () -> Unit,
    onQuoteScheduleClearedOnDay: (LocalDate, String) -> Unit,
    registryManager: RegistryManager,
    use24HourClock: Boolean,
    /** When false, the Open button is hidden. */
    showOpenInDeviceCalendar: Boolean = true,
) {
    val ctx = LocalContext.current
    val zone = ZoneId.systemDefault()
    // Collecting this sequence makes it a key of the event list and of the reload effect, so every
    // registry persist in ClientManager triggers a fresh query.
    val registryPersistSeq by ClientManager.registryPersistSeqFlow.collectAsState()
    // The keys match the effect's keys. A change resets the list to empty until the effect assigns
    // the new result, so events from a previous day are not shown meanwhile.
    var deviceEvents by remember(date, registryPersistSeq, hiddenDeviceCalendarEventRevision) { mutableStateOf(emptyList<IndAppointment>()) }
    // Holds the quote id and summary awaiting confirmation. Null means no dialog. Keying on date
    // drops a pending confirmation when the day changes.
    var pendingDeviceJobClear by remember(date) { mutableStateOf<Pair<String, String>?>(null) }
    // Trimmed systemId of the orphan event awaiting delete confirmation, also cleared by a day
    // change.
    var pendingDeleteOrphanSystemId by remember(date) { mutableStateOf<String?>(null) }
    // The help dialog closes when the date changes or when Open visibility is toggled.
    var showDeviceCalendarHelp by remember(date, showOpenInDeviceCalendar) { mutableStateOf(false) }

    LaunchedEffect(date, registryPersistSeq, hiddenDeviceCalendarEventRevision) {
        // Without READ_CALENDAR the list stays empty, so the whole block, including its dialogs,
        // renders nothing.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            deviceEvents = emptyList()
            return@LaunchedEffect
        }
        // The query spans from midnight of the previous day to one millisecond before midnight two
        // days later, three local days in all. Events are then kept only if
        // DeviceCalendarLocalDate assigns them to exactly this date, so events near midnight are
        // judged by that rule, not by the raw window.
        val dayStart = date.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val dayEnd = date.plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli() - 1
        // When normalization returns null, the plain ISO form of the date is used as the key.
        val scheduleKey = JobScheduleRules.normalizeScheduleDateKey(date.toString()) ?: date.toString()
        // Hidden ids are compared against the trimmed systemId further down.
        val hidden = DeviceCalendarHiddenEventsPersistence.loadHiddenEventIds(registryManager)
        // Filters run in order: local day, internal and not a personal exclusion, not hidden. The
        // survivors are then sorted by start time and passed through the JOB rule.
        val list = CalendarProvider(ctx).fetchDeviceAppointments(dayStart, dayEnd)
            .filter { ev ->
                DeviceCalendarLocalDate.forAppointment(ev, zone) == date
            }.filter { ev ->
                ev.isInternal() && !indCalendarTitleExclusion.isPersonalCalendarExclusion(ev.title)
            }.filter { ev ->
                ev.systemId.trim() !in hidden
            }.sortedBy { it.startTime }.filter { ev ->
                val t = ev.title.trim()
                // Any title without the JOB: prefix is always kept.
                if (!t.startsWith("JOB:")) return@filter true
                // A JOB title that resolves to a clear target for this day is kept, so its remove
                // button can be offered.
                if (InAppScheduleLines.resolveScheduleClearTargetForDeviceJobTitle(t, scheduleKey) != null) return@filter true
                // An unparseable quote id or an unknown quote keeps the event. These are the cases
                // that can show the Delete calendar event button.
                val qid = JobScheduleRules.parseQuoteIdFromJobTitle(t) ?: return@filter true
                val quote = ClientManager.findQuoteByQuoteId(qid) ?: return@filter true
                // A known quote must be approved, have a scheduled anchor date and have a
                // recurrence occurrence on this day. Otherwise its JOB event is hidden as stale.
                if (!quote.isApproved()) return@filter false
                val anchor = quote.scheduledDate ?: return@filter false
                ScheduleRecurrence.isOccurrenceOnDate(anchor, quote.scheduleRecurrenceRule, scheduleKey)
            }
        deviceEvents = list
    }

    // An empty list renders nothing. The pending-clear and orphan dialogs live inside this branch
    // too.
    if (deviceEvents.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Your calendar app (N78-Ops)",
                color = ElectricCyan,
                fontSize = AppTextSizes.sm,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { showDeviceCalendarHelp = true }, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Default.Info, contentDescription = "About your calendar", tint = ElectricCyan)
            }
        }
        if (showDeviceCalendarHelp) {
            AlertDialog(
                onDismissRequest = { showDeviceCalendarHelp = false },
                confirmButton = {
                    TextButton(onClick = { showDeviceCalendarHelp = false }) { Text("OK") }
                },
                title = { Text(DeviceCalendarUiCopy.SCHEDULE_DEVICE_SECTION_TITLE) },
                text = {
                    Text(
                        if (showOpenInDeviceCalendar) {
                            buildString {
                                appendLine(DeviceCalendarUiCopy.subtitleNcalThreeDevices)
                                appendLine("In-app jobs come from Schedule & Create Job.")
                                appendLine("\"Open\" opens this day in your calendar app (N78-Ops refresh).")
                            }.trim()
                        } else {
                            DeviceCalendarUiCopy.subtitleNcalThreeDevices
                        },
                    )
                }
            )
        }
        Spacer(Modifier.height(8.dp))
        deviceEvents.forEach { ev ->
            val androidEventId = ev.systemId.trim().toLongOrNull()
            val t = ev.title.trim()
            // Non-null means a quote id and summary pair. That pair is stored as
            // pendingDeviceJobClear and later destructured for the clear call.
            val canClearInAppSchedule =
                InAppScheduleLines.resolveScheduleClearTargetForDeviceJobTitle(ev.title, date.toString())
            val hasQuoteJobRef =
                JobScheduleRules.parseQuoteIdFromJobTitle(t)?.let { ClientManager.findQuoteByQuoteId(it) } != null
            // This is an orphan only when no clear target exists, the title starts with JOB:, the
            // event has an id and no quote matches the parsed id. Because it requires a null clear
            // target, at most one of the two action buttons appears.
            val canDeleteOrphanJob =
                canClearInAppSchedule == null && t.startsWith("JOB:") && ev.systemId.isNotBlank() && !hasQuoteJobRef
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val timeLbl = AppTimeFormat.formatInstantTime(ev.startTime, zone, use24HourClock)
                Text(
                    text = "$timeLbl \u00b7 ${ev.title}",
                    color = GraphiteText,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(6.dp))
                if (canClearInAppSchedule != null) {
                    Button(
                        onClick = { pendingDeviceJobClear = canClearInAppSchedule },
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, CardStroke),
                        colors = SolsaZaFilledPrimaryButtonColors(),
                        modifier = Modifier.align(Alignment.End)
                    ) {
                        Text("Remove job from in-app schedule")
                    }
                    Spacer(Modifier.height(4.dp))
                } else if (canDeleteOrphanJob) {
                    Button(
                        onClick = { pendingDeleteOrphanSystemId = ev.systemId.trim() },
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, CardStroke),
                        colors = SolsaZaFilledPrimaryButtonColors(),
                        modifier = Modifier.align(Alignment.End)
                    ) {
                        Text("Delete calendar event")
                    }
                    Spacer(Modifier.height(4.dp))
                }
                if (showOpenInDeviceCalendar && androidEventId != null) {
                    Button(
                        onClick = {
                            val refreshUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, androidEventId)
                            try {
                                val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                                    setData(refreshUri)
                                    // NEW_TASK lets startActivity work even when ctx is not an
                                    // Activity context.
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                ctx.startActivity(viewIntent)
                            } catch (_: Exception) {
                                // No app can show the event.
                            }
                        },
                        modifier = Modifier.align(Alignment.End)
                    ) {
                        Text("Open")
                    }
                }
            }
        }
        // On confirm: clear the quote's scheduled date, then record the undo handoff for that
        // quote and summary, then tell the caller which day and summary were cleared, and finally
        // close the dialog. The registry persist this triggers bumps the sequence key and reloads
        // the list.
        pendingDeviceJobClear?.let { (qid, summary) ->
            AlertDialog(
                onDismissRequest = { pendingDeviceJobClear = null },
                title = { Text("Remove job from in-app schedule?") },
                text = { Text("This clears the job's scheduled date.") },
                confirmButton = {
                    Button(
                        onClick = {
                            ClientManager.clearQuoteScheduledDate(qid, summary)
                            QuoteScheduleUndoHandoff.recordQuoteScheduleAfterPersistence(qid, summary)
                            onQuoteScheduleClearedOnDay(date, summary)
                            pendingDeviceJobClear = null
                        }
                    ) { Text("Remove") }
                },
                dismissButton = {
                    Button(onClick = { pendingDeviceJobClear = null }) { Text("Cancel") }
                }
            )
        }
        // Always composed with the pending id. On delete it notifies the caller and clears the
        // pending id. A new hiddenDeviceCalendarEventRevision passed back in is an effect key, so
        // the list reloads without the hidden event.
        OrphanCalendarEventDeleteDialog(
            systemId = pendingDeleteOrphanSystemId,
            onDismiss = { pendingDeleteOrphanSystemId = null },
            onDelete = {
                onHiddenDeviceCalendarEvent()
                pendingDeleteOrphanSystemId = null
            }
        )
    }
}
