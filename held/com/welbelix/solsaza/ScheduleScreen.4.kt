/*
 * Books a quote job or a lead visit on a chosen day, and shows a notice after a job or visit has
 * been moved. Both booking functions follow the same order of steps. They reject days whose ISO
 * weekday number (Monday 1 to Sunday 7) is not in schedulingWorkDays. They store a past date in
 * pendingPastScheduleCommit unless bypassPastDateCheck is set, find the client, and refuse to
 * replace an existing date unless overwriting is allowed. They then save through ClientManager and
 * may set pendingCalendarHandoff. Each returns true only when that save succeeded.
 */
package com.welbelix.solsaza

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.solsaza.logic.ClientManager
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.ui.showSolsaZaSnackbar
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toKotlinLocalDate

// Schedule screen helpers: they place a quote or a lead's visit on a chosen day, guard against
// non-work days, past dates and days already scheduled, and show a notice after a job or visit
// has been moved.
private fun scheduleQuoteAtSlot(
    schedulingWorkDays: Set<Int>,
    today: LocalDate,
    snackbarScope: CoroutineScope,
    pendingPastScheduleCommit: MutableState<PendingPastScheduleCommit?>,
    snackbarHostState: SnackbarHostState,
    pendingCalendarHandoff: MutableState<PendingCalendarHandoff?>,
    clientId: String,
    quoteId: String,
    scheduledDate: LocalDate,
    startMillis: Long,
    durationMinutes: Int,
    rrule: String,
    bypassPastDateCheck: Boolean,
    includeDeviceCalendarHandoff: Boolean,
    allowOverwriteExistingSchedule: Boolean,
): Boolean {
    // guard: only work days
    if (!schedulingWorkDays.contains(
            scheduledDate.toKotlinLocalDate().dayOfWeek.isoDayNumber,
        )
    ) {
        // For example, with work days 1 to 5 a Saturday (isoDayNumber 6) returns false here with
        // no notice.
        return false
    }
    if (!bypassPastDateCheck && scheduledDate.isBefore(today)) {
        // Past dates need confirmation first; the commit is kept until the user decides.
        pendingPastScheduleCommit.value =
            PendingPastScheduleCommit.BookQuoteJob(
                clientId,
                quoteId,
                scheduledDate,
                startMillis,
                durationMinutes,
                rrule,
            )
        // Nothing has been saved yet, so the caller gets the same false as for a rejected day.
        return false
    }
    // An unknown client or quote, or a quote that is not approved, ends with false and no
    // snackbar.
    val client = ClientManager.allClients.find { it.id == clientId } ?: return false
    val quote = client.quotes.find { it.quoteId == quoteId } ?: return false
    if (!quote.isApproved) return false
    // Only whether a stored date key exists matters here, not its value.
    val busy = JobScheduleRules.storedScheduledDateKeyOrNull(quote.scheduledDate)
    if (!allowOverwriteExistingSchedule && busy != null) {
        // The snackbar is launched in snackbarScope, so the function returns false without waiting
        // for it to appear.
        snackbarScope.launch {
            snackbarHostState.showSolsaZaSnackbar(
                "This job already has a scheduled day. Long-press it in the list below, then tap another day to move it.",
            )
        }
        return false
    }
    // The patch checks the date again against the same work days and can still refuse, which
    // leaves everything unchanged.
    if (!ClientManager.patchQuoteScheduledDateIfValid(
            clientId, quoteId, scheduledDate.toString(), schedulingWorkDays, rrule, startMillis, durationMinutes, false,
        )
    ) {
        return false
    }
    // The undo record is written only after the save succeeded, so it always points at a schedule
    // that was stored.
    QuoteScheduleUndoHandoff.recordQuoteScheduleAfterPersistence(clientId, quoteId)
    if (includeDeviceCalendarHandoff) {
        // The calendar request is built from the client and quote found before the patch, using
        // the start, duration and rule passed in.
        pendingCalendarHandoff.value =
            PendingCalendarHandoff({}, quoteCalendarRequest(client, quote, startMillis, durationMinutes, rrule))
    }
    return true
}

/**
 * Books a lead's visit in the same order as the quote flow. The defaults keep the past-date check,
 * include the calendar handoff and refuse to overwrite.
 */
private fun scheduleLeadVisitAtSlot(
    schedulingWorkDays: Set<Int>,
    today: LocalDate,
    snackbarScope: CoroutineScope,
    pendingPastScheduleCommit: MutableState<PendingPastScheduleCommit?>,
    snackbarHostState: SnackbarHostState,
    pendingCalendarHandoff: MutableState<PendingCalendarHandoff?>,
    clientId: String,
    scheduledDate: LocalDate,
    startMillis: Long,
    durationMinutes: Int,
    rrule: String,
    bypassPastDateCheck: Boolean = false,
    includeDeviceCalendarHandoff: Boolean = true,
    allowOverwriteExistingSchedule: Boolean = false,
): Boolean {
    if (!schedulingWorkDays.contains(
            scheduledDate.toKotlinLocalDate().dayOfWeek.isoDayNumber,
        )
    ) {
        return false
    }
    if (!bypassPastDateCheck && scheduledDate.isBefore(today)) {
        pendingPastScheduleCommit.value =
            PendingPastScheduleCommit.BookLeadVisit(
                clientId,
                scheduledDate,
                startMillis,
                durationMinutes,
                rrule,
            )
        return false
    }
    val client = ClientManager.allClients.find { it.id == clientId } ?: return false
    // Only clients marked as leads can get a visit; any other client returns false quietly.
    if (!client.isLead) return false
    val busy = JobScheduleRules.storedScheduledDateKeyOrNull(client.leadVisitDate)
    if (!allowOverwriteExistingSchedule && busy != null) {
        snackbarScope.launch {
            snackbarHostState.showSolsaZaSnackbar(
                "This lead already has a visit date. Long-press the visit in the list below, then tap another day to move it.",
            )
        }
        return false
    }
    // Unlike quote jobs, no undo record is written after this save.
    if (!ClientManager.patchLeadVisitDateIfValid(
            clientId, scheduledDate.toString(), schedulingWorkDays, rrule, false,
        )
    ) {
        return false
    }
    if (includeDeviceCalendarHandoff) {
        pendingCalendarHandoff.value =
            PendingCalendarHandoff({}, leadCalendarRequest(client, startMillis, durationMinutes, rrule))
    }
    return true
}

/**
 * Only shows a notice; the body does not read the ids, times or rule.
 */
private fun launchDeviceCalendarHandoffForMovedQuoteJob(
    snackbarScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    moveClientId: String,
    moveQuoteId: String,
    startMillis: Long,
    durationMinutes: Int,
    recurrenceRule: String,
) {
    snackbarScope.launch {
        snackbarHostState.showSolsaZaSnackbar(
            "Updated in N78-Ops. Open your calendar app if you need a matching device event.",
        )
    }
}

/**
 * Shows the same notice as the quote-job version, and reads none of its other parameters.
 */
private fun launchDeviceCalendarHandoffForMovedLead(
    snackbarScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    moveClientId: String,
    startMillis: Long,
    durationMinutes: Int,
    rrule: String,
) {
    snackbarScope.launch {
        snackbarHostState.showSolsaZaSnackbar(
            "Updated in N78-Ops. Open your calendar app if you need a matching device event.",
        )
    }
}
