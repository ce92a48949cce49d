/*
 * Shows one day's schedule as a read-only list that merges in-app quote job rows, lead visit rows
 * and device calendar events for that date. The in-app rows are recomputed when the day or the
 * schedule revision changes. A LaunchedEffect reloads the device events when the day, the
 * persistence sequence or the hidden-event revision changes. buildBrowseDayUnifiedItems then
 * combines these with the hidden-event ids into display items. Tapping a row asks the caller to
 * move that quote or lead. Two pieces of local pending state drive confirmation dialogs: one
 * clears a quote's schedule for the day, the other deletes a `JOB:` calendar event whose quote no
 * longer exists.
 */
package com.solsaza.ui.schedule

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.cardStroke
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.screens.LocalScheduleScreenHosts
import com.solsaza.ui.theme.AppTextSizes
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * Browse-only day list (no date navigation).
 */
@Composable
internal fun DayDetailBrowseOnly(
    date: LocalDate,
    unavailableIsoDates: Set<String>,
    hiddenDeviceCalendarEventRevision: Int,
    onHiddenDeviceCalendarEvent: () -> Unit,
    /** Called after a quote's schedule on this day is cleared. */
    onQuoteScheduleClearedOnDay: (LocalDate, String) -> Unit,
    scheduleDeviceCalendarRegistry: RegistryManager,
    inAppScheduleRevision: Int,
    use24HourClock: Boolean,
    palette: ScheduleCalendarPalette,
    workDayStartMinutes: Int,
    onRequestScheduleMoveQuote: (String, String) -> Unit,
    onRequestScheduleMoveLead: (String) -> Unit,
) {
    val hosts = LocalScheduleScreenHosts.current
    val panelContext = hosts.platformContext
    // The zone is remembered once, and the same value sets the query range and matches events to
    // the date, so the two always agree.
    val zone = remember { OpsDates.systemTimeZone() }
    // Each new persist sequence value re-keys the device-event state and relaunches the fetch
    // effect below.
    val persistSeq by ClientManager.registryPersistSeqFlow.collectAsState()
    val dayIso = date.toString()

    val headline = remember(date) { OpsDates.longWeekdayDateTitle(date) }
    // Membership is checked by the ISO string from LocalDate.toString, so the set must hold dates
    // in that same form.
    val isUnavailableDay = unavailableIsoDates.contains(dayIso)

    // These rows are cached until the day or inAppScheduleRevision changes, so the caller must
    // bump the revision after in-app schedule edits or the list stays stale.
    val quoteDayRows = remember(dayIso, inAppScheduleRevision) {
        InAppScheduleLines.quoteJobRowsForDate(dayIso)
    }
    val leadDayRows = remember(dayIso, inAppScheduleRevision) {
        InAppScheduleLines.leadVisitRowsForDate(dayIso)
    }
    // Device calendar events for this day, reloaded when persistence or hidden events change.
    var dayDeviceEvents by remember(persistSeq, date, hiddenDeviceCalendarEventRevision) {
        // The state resets to empty whenever a key changes, so device events are blank until the
        // effect below finishes its fetch.
        mutableStateOf<List<IndAppointment>>(emptyList())
    }
    // (clientId, quoteId) awaiting confirmation before its schedule is cleared.
    var pendingDeviceJobClear by remember(date) {
        mutableStateOf<Pair<String, String>?>(null)
    }
    // System id of an unlinked `JOB:` calendar event pending delete confirmation.
    var pendingDeleteOrphanSystemId by remember(date) {
        mutableStateOf<String?>(null)
    }
    // The effect uses the same keys as the state above, so a fetch for a previous date is
    // cancelled rather than written into the new day's list.
    LaunchedEffect(date, persistSeq, hiddenDeviceCalendarEventRevision) {
        // Without calendar read permission, no query is made and the list holds only in-app rows.
        if (!hosts.hasReadCalendarPermission()) {
            dayDeviceEvents = emptyList()
            return@LaunchedEffect
        }
        // The query range may cover more than the day itself, so each event is checked again with
        // DeviceCalendarLocalDate after personal exclusions are dropped by title.
        val (start, end) = OpsDates.deviceDayDetailQueryRangeMillis(date, zone)
        dayDeviceEvents = CalendarProvider(context = panelContext).fetchDeviceAppointments(
            start,
            end,
        ).filterNot { ScheduleCalendarTitleFilter.isPersonalExclusion(it.title) }.filter { ev ->
            DeviceCalendarLocalDate.forAppointment(ev, zone) == date
        }
    }

    // Hidden ids are reloaded from the registry when the registry or the hidden-event revision
    // changes.
    val hiddenSet = remember(scheduleDeviceCalendarRegistry, hiddenDeviceCalendarEventRevision) {
        DeviceCalendarHiddenEventsPersistence.loadHiddenEventIds(scheduleDeviceCalendarRegistry)
    }
    // Every input that affects the built items is a key, so any change to time format, palette,
    // work-day start or data rebuilds the list.
    val unified = remember(
        dayDeviceEvents,
        quoteDayRows,
        leadDayRows,
        dayIso,
        date,
        hiddenSet,
        use24HourClock,
        palette,
        workDayStartMinutes,
        zone,
    ) {
        buildBrowseDayUnifiedItems(
            zone = zone,
            date = date,
            dateKey = dayIso,
            deviceEvents = dayDeviceEvents,
            hiddenIds = hiddenSet,
            quoteRows = quoteDayRows,
            leadRows = leadDayRows,
            use24HourClock = use24HourClock,
            workDayStartMinutes = workDayStartMinutes,
            palette = palette,
        )
    }

    Column(Modifier.fillMaxWidth()) {
        Text(
            headline,
            color = graphiteText,
            fontSize = AppTextSizes.button,
            fontWeight = FontWeight.SemiBold,
        )
        // The unavailable notice only adds text; rows scheduled on that day are still listed below
        // it.
        if (isUnavailableDay) {
            Spacer(Modifier.height(6.dp))
            Text(
                "This date is marked unavailable (vacation, wedding, etc.). " +
                    "Remove it with “Mark days off” on Schedule or under Settings → Scheduling.",
                color = textDim,
                fontSize = AppTextSizes.sm,
            )
        }
        Spacer(Modifier.height(10.dp))
        if (unified.isEmpty()) {
            Text(
                "No jobs scheduled.",
                color = textDim,
                fontSize = AppTextSizes.sm,
            )
        } else {
            for (item in unified) {
                val dev = item.device
                // A quote move wins when an item has both a quote and a lead client id; an item
                // with neither gets no tap handling.
                val dayRowTitleTap = if (item.moveQuote != null) {
                    Modifier.combinedClickable(
                        onClick = { onRequestScheduleMoveQuote(item.moveQuote.first, item.moveQuote.second) },
                        onLongClick = { },
                    )
                } else if (item.moveLeadClientId != null) {
                    Modifier.combinedClickable(
                        onClick = { onRequestScheduleMoveLead(item.moveLeadClientId) },
                        onLongClick = { },
                    )
                } else {
                    Modifier
                }
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Column(Modifier.fillMaxWidth().then(dayRowTitleTap)) {
                        Text(
                            item.timePrefix + item.title,
                            color = item.textColor,
                            fontSize = AppTextSizes.sm,
                            fontWeight = FontWeight.Medium,
                        )
                        val secondaryLine = item.detailLine
                        if (secondaryLine != null) {
                            Text(
                                secondaryLine,
                                color = textDim,
                                fontSize = AppTextSizes.sm,
                            )
                        }
                    }
                    // Clear or delete actions are offered only for device events flagged internal.
                    if (dev != null && dev.isInternal) {
                        val device = dev
                        // A quote counts as still linked only when a quote id parses from the
                        // trimmed title and ClientManager finds that quote.
                        val parsedQid = JobScheduleRules.parseQuoteIdFromJobTitle(device.title.trim())
                        val quoteStillLinked =
                            parsedQid != null && ClientManager.findQuoteByQuoteId(parsedQid) != null
                        // A non-null result is the (clientId, quoteId) pair that is stored
                        // directly as the pending clear.
                        val clearTarget = InAppScheduleLines.resolveScheduleClearTargetForDeviceJobTitle(
                            device.title,
                            dayIso,
                        )
                        // For example, a `JOB:` event whose quote was deleted parses an id, but
                        // the lookup fails, so it is offered for deletion when there is no clear
                        // target and its system id is not blank.
                        val showOrphanJobDelete =
                            clearTarget == null &&
                                device.title.trim().startsWith("JOB:") &&
                                device.systemId.isNotBlank() &&
                                !quoteStillLinked
                        Spacer(Modifier.height(6.dp))
                        // A clear target takes precedence, so the delete action never appears
                        // alongside a clear action on the same row.
                        if (clearTarget != null) {
                            Button(
                                onClick = { pendingDeviceJobClear = clearTarget },
                                modifier = Modifier.align(Alignment.End),
                                shape = RoundedCornerShape(8.dp),
                                border = BorderStroke(1.dp, cardStroke),
                                colors = SolsaZaFilledPrimaryButtonColors(),
                            ) {

                            }
                            Spacer(Modifier.height(4.dp))
                        } else if (showOrphanJobDelete) {
                            // The trimmed system id becomes the pending delete id that opens the
                            // orphan dialog below.
                            Button(
                                onClick = { pendingDeleteOrphanSystemId = device.systemId.trim() },
                                modifier = Modifier.align(Alignment.End),
                                shape = RoundedCornerShape(8.dp),
                                border = BorderStroke(1.dp, cardStroke),
                                colors = SolsaZaFilledPrimaryButtonColors(),
                            ) {

                            }
                            Spacer(Modifier.height(4.dp))
                        }
                    }
                }
            }
        }

        // Confirm clearing a quote's schedule for this day.
        val clearPair = pendingDeviceJobClear
        // The dialog stays composed while a pair is pending; dismissing or confirming resets the
        // pair to null.
        if (clearPair != null) {
            val (pendingCid, pendingQid) = clearPair
            // On confirm, the schedule is cleared first, then the undo handoff is recorded after
            // persistence, then the caller is told which quote was cleared on this date.
            AlertDialog(
                onDismissRequest = { pendingDeviceJobClear = null },
                confirmButton = {
                    Button(
                        onClick = {
                            ClientManager.clearQuoteScheduledDate(pendingCid, pendingQid)
                            QuoteScheduleUndoHandoff.recordQuoteScheduleAfterPersistence(
                                pendingCid,
                                pendingQid,
                            )
                            onQuoteScheduleClearedOnDay(date, pendingQid)
                            pendingDeviceJobClear = null
                        },

                    ) {}
                },
                dismissButton = {
                    Button(
                        onClick = { pendingDeviceJobClear = null },

                    ) {}
                },
                title = {},
                text = {},
            )
        }

        val orphanDeleteId = pendingDeleteOrphanSystemId
        // The dialog is composed on every pass and receives the pending id, which may be null;
        // after a deletion, onHiddenDeviceCalendarEvent lets the caller bump the hidden-event
        // revision, which re-keys the device fetch.
        OrphanCalendarEventDeleteDialog(
            pendingEventId = orphanDeleteId,
            onDismissDialog = { pendingDeleteOrphanSystemId = null },
            onDeleted = {
                pendingDeleteOrphanSystemId = null
                onHiddenDeviceCalendarEvent()
            },
        )
    }
}
