/*
 * Shows a browse-only sheet for one day that merges device-calendar events, in-app quote jobs and
 * lead visits into one list. Device events are read in a coroutine, but only when READ_CALENDAR is
 * granted. That read reruns when the date, the client registry's persist sequence or the
 * hidden-event revision changes. Quote and lead rows are reread when the in-app schedule revision
 * changes. Long-pressing a quote or lead row passes a move request to the caller. Internal device
 * jobs get a button that opens either a clear-schedule dialog or an orphan-delete dialog, whose
 * targets live in state keyed to the date.
 */
package com.welbelix.solsaza

import android.Manifest
import android.content.pm.PackageManager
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.welbelix.solsaza.calendar.DeviceCalendarLocalDate
import com.welbelix.solsaza.ui.getCardStroke
import com.welbelix.solsaza.ui.getGraphiteText
import com.welbelix.solsaza.ui.getTextDim
import com.solsaza.logic.ClientManager
import com.solsaza.logic.DeviceCalendarHiddenEventsPersistence
import com.solsaza.logic.EventClassificationLogic
import com.solsaza.logic.InAppScheduleLines
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.calendar.CalendarProvider
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.theme.AppTextSizes
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Drops personal device-calendar events from the day view.
private val indCalendarTitleExclusion = EventClassificationLogic()

/** Browse-only day sheet (device + quotes + leads); long-press a quote or lead row to request a move. */
@Composable
private fun DayDetailBrowseOnly(
    date: LocalDate,
    unavailableIsoDates: Set<String>,
    hiddenDeviceCalendarEventRevision: Int,
    onHiddenDeviceCalendarEvent: () -> Unit,
    onQuoteScheduleClearedOnDay: (LocalDate, quoteIdForCascade: String) -> Unit,
    scheduleDeviceCalendarRegistry: RegistryManager,
    inAppScheduleRevision: Int,
    use24HourClock: Boolean,
    palette: ScheduleCalendarPalette,
    workDayStartMinutes: Int,
    onRequestScheduleMoveQuote: (quoteId: String, title: String) -> Unit,
    onRequestScheduleMoveLead: (clientId: String) -> Unit,
    activeMoveSession: ScheduleMoveSession? = null,
    activeMoveSlotIndex: Int = 0,
) {
    val context = LocalContext.current
    // Remembered without keys, so the zone is read once and kept for as long as this call stays in
    // the composition.
    val zone = remember { ZoneId.systemDefault() }
    // Every registry persist raises this sequence, which resets the device list and restarts the
    // fetch below.
    val persistSeq by ClientManager.registryPersistSeqFlow.collectAsState()
    val dateKey = date.toString()
    // The headline uses the full weekday and month names, an unpadded day and a four-digit year,
    // in the default locale.
    val dateHeadline = remember(date) {
        date.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.getDefault()))
    }
    // LocalDate.toString gives the ISO yyyy-MM-dd form, so the caller's set must hold keys in that
    // same form.
    val dayUnavailable = dateKey in unavailableIsoDates
    // Quote and lead rows are reread only when the day or the caller's schedule revision changes,
    // so the caller must bump the revision after edits.
    val quoteRows = remember(dateKey, inAppScheduleRevision) {
        InAppScheduleLines.quoteJobRowsForDate(dateKey)
    }
    val leadRows = remember(dateKey, inAppScheduleRevision) {
        InAppScheduleLines.leadVisitRowsForDate(dateKey)
    }
    // This state uses the same keys as the LaunchedEffect, so it resets to empty whenever a new
    // fetch starts and the previous day's events never stay on screen.
    var deviceDayFetch by remember(date, persistSeq, hiddenDeviceCalendarEventRevision) {
        mutableStateOf<List<IndAppointment>>(emptyList())
    }
    // The pair holds (clientId, quoteId), as destructured in the clear dialog. Keying it on the
    // date drops an open dialog when the day changes.
    var pendingDeviceJobClear by remember(date) { mutableStateOf<Pair<String, String>?>(null) }
    var pendingDeleteOrphanSystemId by remember(date) { mutableStateOf<String?>(null) }
    LaunchedEffect(date, persistSeq, hiddenDeviceCalendarEventRevision) {
        val perm =
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED
        // Without permission the list stays empty, and only the in-app quote and lead rows are
        // shown.
        if (!perm) {
            deviceDayFetch = emptyList()
            return@LaunchedEffect
        }
        // The query spans from midnight of the previous day to 1 ms before midnight two days
        // ahead, three local days in all. The date filter further down, not the query bounds,
        // decides which events belong to the selected day.
        val qStart = date.minusDays(1L).atStartOfDay(zone).toInstant().toEpochMilli()
        val qEnd = date.plusDays(2L).atStartOfDay(zone).toInstant().toEpochMilli() - 1
        val list =
            CalendarProvider(context)
                .fetchDeviceAppointments(qStart, qEnd)
                .filterNot { indCalendarTitleExclusion.isPersonalCalendarExclusion(it.title) }
                .filter { DeviceCalendarLocalDate.forAppointment(it, zone) == date }
        deviceDayFetch = list
    }
    // Hidden IDs are reloaded when the registry instance or the hidden-event revision changes.
    val hiddenDeviceIds =
        remember(scheduleDeviceCalendarRegistry, hiddenDeviceCalendarEventRevision) {
            DeviceCalendarHiddenEventsPersistence.loadHiddenEventIds(scheduleDeviceCalendarRegistry)
        }
    val deviceRows = deviceDayFetch
    // The merged list is rebuilt whenever any of its inputs changes. It is given the hidden IDs
    // along with the raw device, quote and lead rows.
    val unifiedItems =
        remember(deviceRows, quoteRows, leadRows, dateKey, date, hiddenDeviceIds, use24HourClock, palette, workDayStartMinutes, zone) {
            buildBrowseDayUnifiedItems(
                zone = zone,
                date = date,
                selectedDateKey = dateKey,
                deviceRows = deviceRows,
                hiddenDeviceIds = hiddenDeviceIds,
                quoteRows = quoteRows,
                leadRows = leadRows,
                use24HourClock = use24HourClock,
                workDayStartMinutes = workDayStartMinutes,
                palette = palette,
            )
        }

    Column(Modifier.fillMaxWidth()) {
        Text(
            dateHeadline,
            color = getGraphiteText(),
            fontSize = AppTextSizes.button,
            fontWeight = FontWeight.SemiBold,
        )
        // The notice is informational only, and the day's rows are still listed below it.
        if (dayUnavailable) {
            Spacer(Modifier.height(6.dp))
            Text(
                "This date is marked unavailable (vacation, wedding, etc.). Remove it with “Mark days off” on Schedule or under Settings → Scheduling.",
                color = getTextDim(),
                fontSize = AppTextSizes.sm,
            )
        }
        // The callout appears only while a move session is active, showing the session's current
        // slot index.
        if (activeMoveSession != null) {
            MoveSessionDaySheetCallout(session = activeMoveSession, slotIndex = activeMoveSlotIndex, use24HourClock = use24HourClock)
        }
        Spacer(Modifier.height(10.dp))
        if (unifiedItems.isEmpty()) {
            Text("No jobs scheduled.", color = getTextDim(), fontSize = AppTextSizes.sm)
        } else {
            unifiedItems.forEach { row ->
                val dev = row.device
                // moveQuote is checked first, so a row that has both a quote and a lead offers
                // only the quote move. The taps are no-ops, so only a long press acts.
                val moveRowClick = when {
                    row.moveQuote != null -> Modifier.combinedClickable(
                        onClick = {},
                        onLongClick = {
                            row.moveQuote?.let { (quoteId, title) -> onRequestScheduleMoveQuote(quoteId, title) }
                        },
                    )
                    row.moveLeadClientId != null -> Modifier.combinedClickable(
                        onClick = {},
                        onLongClick = { row.moveLeadClientId?.let { onRequestScheduleMoveLead(it) } },
                    )
                    else -> Modifier
                }
                // The long-press modifier sits on the inner column, so the action buttons below it
                // are outside the long-press area.
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Column(Modifier.fillMaxWidth().then(moveRowClick)) {
                        Text(
                            row.timePrefix + row.title,
                            color = row.textColor,
                            fontSize = AppTextSizes.sm,
                            fontWeight = FontWeight.Medium,
                        )
                        row.detailLine?.let {
                            Text(it, color = getTextDim(), fontSize = AppTextSizes.sm)
                        }
                    }
                    // Only internal device events get action buttons, and a null device skips this
                    // block.
                    if (dev?.isInternal() == true) {
                        val title = dev.title.trim()
                        // intakeQuoteDev is true only when the title parses to a quote ID that
                        // ClientManager can find.
                        val qIdDev = JobScheduleRules.parseQuoteIdFromJobTitle(title)
                        val intakeQuoteDev =
                            qIdDev != null && ClientManager.findQuoteByQuoteId(qIdDev) != null
                        // A non-null target is the (clientId, quoteId) pair for the quote behind
                        // this device job on this date.
                        val clearTarget =
                            InAppScheduleLines.resolveScheduleClearTargetForDeviceJobTitle(dev.title, dateKey)
                        // Deleting the mirror is offered only when no clear target exists, the
                        // trimmed title starts with "JOB:", the event has a system ID and no known
                        // quote matches the title. Because of the first condition, this button and
                        // the clear button are never both shown.
                        val canOfferDeviceMirrorDelete =
                            clearTarget == null &&
                                title.startsWith("JOB:") &&
                                dev.systemId.isNotBlank() &&
                                !intakeQuoteDev
                        Spacer(Modifier.height(6.dp))
                        if (clearTarget != null) {
                            Button(
                                onClick = {
                                    pendingDeviceJobClear = clearTarget
                                },
                                modifier = Modifier.align(Alignment.End),
                                colors = SolsaZaFilledPrimaryButtonColors(),
                                shape = RoundedCornerShape(8.dp),
                                border = BorderStroke(1.dp, getCardStroke()),
                            ) {}
                            Spacer(Modifier.height(4.dp))
                        } else if (canOfferDeviceMirrorDelete) {
                            Button(
                                onClick = {
                                    pendingDeleteOrphanSystemId = dev.systemId.trim()
                                },
                                modifier = Modifier.align(Alignment.End),
                                colors = SolsaZaFilledPrimaryButtonColors(),
                                shape = RoundedCornerShape(8.dp),
                                border = BorderStroke(1.dp, getCardStroke()),
                            ) {}
                            Spacer(Modifier.height(4.dp))
                        }
                    }
                }
            }
        }
        // On confirm, the quote's scheduled date is cleared first, and then the undo handoff is
        // recorded after that persistence. Next, the caller gets the day and the quote ID, and the
        // pending pair is reset to close the dialog.
        pendingDeviceJobClear?.let { (clientId, quoteId) ->
            AlertDialog(
                onDismissRequest = { pendingDeviceJobClear = null },
                confirmButton = {
                    Button(
                        onClick = {
                            ClientManager.clearQuoteScheduledDate(clientId, quoteId)
                            QuoteScheduleUndoHandoff.recordQuoteScheduleAfterPersistence(clientId, quoteId)
                            onQuoteScheduleClearedOnDay(date, quoteId)
                            pendingDeviceJobClear = null
                        },
                    ) {}
                },
                dismissButton = {
                    Button(onClick = { pendingDeviceJobClear = null }) {}
                },
                title = {},
                text = {},
            )
        }
        // This dialog is composed on every pass and is driven by the pending ID. Confirming it
        // notifies the caller that a device event was hidden and then clears the pending ID.
        OrphanCalendarEventDeleteDialog(
            eventSystemId = pendingDeleteOrphanSystemId,
            onDismiss = { pendingDeleteOrphanSystemId = null },
            onConfirmDelete = {
                onHiddenDeviceCalendarEvent()
                pendingDeleteOrphanSystemId = null
            },
        )
    }
}
