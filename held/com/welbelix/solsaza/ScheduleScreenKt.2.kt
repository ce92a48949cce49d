/*
 * Moves a picked quote job or lead visit onto a suggested time slot, and ends a move session by
 * handing the chosen slot to the device calendar. applyScheduleMoveSlot parks past-day targets in
 * pendingPastScheduleCommit for confirmation. Otherwise it books through scheduleQuoteAtSlot or
 * scheduleLeadVisitAtSlot, reports the cleared days through the callbacks, then calls onScheduled.
 * finishScheduleMoveSessionFromUi reads the session and slot index from Compose state, launches
 * the handoff, then resets both. Both paths take the start time from the slot list and the
 * duration from the profile default.
 */
package com.welbelix.solsaza

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solsaza.logic.ClientManager
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.ui.showSolsaZaSnackbar
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns true only when the booking went through. Passing bypassPastDateCheck = true lets an
 * already confirmed past-date commit run again without prompting a second time.
 */
private fun applyScheduleMoveSlot(
    pick: ScheduleMovePick,
    targetDay: LocalDate,
    slotIndex: Int,
    slotList: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
    today: LocalDate,
    pendingPastScheduleCommit: MutableState<PendingPastScheduleCommit?>,
    snackbarScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    schedulingWorkDays: Set<Int>,
    pendingCalendarHandoff: MutableState<PendingCalendarHandoff?>,
    onQuoteScheduleClearedOnDay: (LocalDate, String) -> Unit,
    onLeadVisitArtifactsOnlyClearedOnDay: (LocalDate, String) -> Unit,
    onScheduled: () -> Unit,
    bypassPastDateCheck: Boolean = false
): Boolean {
    // This check runs before the slot lookup, so the pending commit keeps the raw index and list
    // to replay later. A target one day before today is deferred even if the index is out of
    // range.
    if (!bypassPastDateCheck && targetDay.isBefore(today)) {
        pendingPastScheduleCommit.value = PendingPastScheduleCommit.MoveJob(
            pick,
            targetDay,
            slotIndex,
            slotList,
        )
        return false
    }
    // The clamp keeps the duration between one minute and one day. A stored 0 becomes 1, and 2000
    // becomes 1440.
    val dur = ProfileManager.profile.defaultJobDurationMinutes.coerceIn(1, 1440)
    // An index outside the list returns false with no snackbar and no state change.
    val sug = slotList.getOrNull(slotIndex) ?: return false
    when (pick) {
        is ScheduleMovePick.QuoteJob -> {
            val client = ClientManager.allClients.find { it.id == pick.clientId } ?: return false
            val quote = client.quotes?.find { it.quoteId == pick.quoteId } ?: return false
            // Unapproved quotes are refused silently, before anything is booked or cleared.
            if (!quote.isApproved) return false
            val priorIso = quote.scheduledDate?.let { JobScheduleRules.normalizeScheduleDateKey(it) }
            // A date that is missing or won't parse leaves priorJ null, so only the target day
            // gets cleared below.
            val priorJ = priorIso?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            if (!scheduleQuoteAtSlot(
                    pick.clientId,
                    pick.quoteId,
                    targetDay,
                    sug.startEpochMillis,
                    dur,
                    quote.scheduleRecurrenceRule,
                    schedulingWorkDays,
                    today,
                    snackbarScope,
                    snackbarHostState,
                    pendingCalendarHandoff,
                    pendingPastScheduleCommit,
                    bypassPastDateCheck,
                    calendarHandoff = false,
                    multiServiceOfferFlow = true,
                )
            ) {
                // A null pending commit means the refusal was not a past-date prompt, so the only
                // message left is the non-work-day one. No artifact has been cleared yet.
                if (pendingPastScheduleCommit.value == null) {
                    snackbarScope.launch {
                        snackbarHostState.showSolsaZaSnackbar(
                            "Scheduling isn’t available on non-work days.",
                        )
                    }
                }
                return false
            }
            // Once booked, clear schedule artifacts on the previous day (if it differs) and on the
            // target day.
            if (priorJ != null && priorJ != targetDay) {
                onQuoteScheduleClearedOnDay(priorJ, pick.quoteId)
            }
            onQuoteScheduleClearedOnDay(targetDay, pick.quoteId)
        }
        is ScheduleMovePick.LeadVisit -> {
            val cl = ClientManager.allClients.find { it.id == pick.clientId } ?: return false
            // Only clients still marked as leads can have their visit moved. Other clients return
            // false with no message.
            if (!cl.isLead) return false
            val priorIso = cl.leadVisitDate?.let { JobScheduleRules.normalizeScheduleDateKey(it) }
            val priorJ = priorIso?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            if (!scheduleLeadVisitAtSlot(
                    pick.clientId,
                    targetDay,
                    sug.startEpochMillis,
                    dur,
                    cl.leadVisitRecurrenceRule,
                    schedulingWorkDays,
                    today,
                    snackbarScope,
                    snackbarHostState,
                    pendingCalendarHandoff,
                    pendingPastScheduleCommit,
                    bypassPastDateCheck,
                    calendarHandoff = false,
                    useServicePickerShell = true,
                )
            ) {
                // This follows the same rule as the quote branch: a past-date prompt already set
                // the pending commit, so only the non-work-day message remains.
                if (pendingPastScheduleCommit.value == null) {
                    snackbarScope.launch {
                        snackbarHostState.showSolsaZaSnackbar(
                            "Scheduling isn’t available on non-work days.",
                        )
                    }
                }
                return false
            }
            // Once booked, clear visit artifacts on the previous day (if it differs) and on the
            // target day.
            if (priorJ != null && priorJ != targetDay) {
                onLeadVisitArtifactsOnlyClearedOnDay(priorJ, pick.clientId)
            }
            onLeadVisitArtifactsOnlyClearedOnDay(targetDay, pick.clientId)
        }
    }
    // This is reached only after either branch has booked and fired its clearing callbacks.
    onScheduled()
    return true
}

/**
 * It books nothing itself. It only passes the slot start, the clamped duration and the recurrence
 * rule to the calendar launcher. A null session, a bad index or a missing client or quote makes it
 * return quietly.
 */
private fun finishScheduleMoveSessionWithCalendarHandoff(
    session: ScheduleMoveSession?,
    slotList: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
    slotIndex: Int,
    snackbarScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    val sess = session ?: return
    val sug = slotList.getOrNull(slotIndex) ?: return
    val dur = ProfileManager.profile.defaultJobDurationMinutes.coerceIn(1, 1440)
    when (val p = sess.pick) {
        is ScheduleMovePick.QuoteJob -> {
            val client = ClientManager.allClients.find { it.id == p.clientId } ?: return
            val quote = client.quotes?.find { it.quoteId == p.quoteId } ?: return
            launchDeviceCalendarHandoffForMovedQuoteJob(
                snackbarScope,
                snackbarHostState,
                p.clientId,
                p.quoteId,
                sug.startEpochMillis,
                dur,
                quote.scheduleRecurrenceRule,
            )
        }
        is ScheduleMovePick.LeadVisit -> {
            // Unlike the quote branch, a missing client does not stop the handoff. It just passes
            // a null recurrence rule.
            val rule = ClientManager.allClients.find { it.id == p.clientId }?.leadVisitRecurrenceRule
            launchDeviceCalendarHandoffForMovedLead(
                snackbarScope,
                snackbarHostState,
                p.clientId,
                sug.startEpochMillis,
                dur,
                rule,
            )
        }
    }
}

private fun finishScheduleMoveSessionFromUi(
    scheduleMoveSession: MutableState<ScheduleMoveSession?>,
    scheduleMoveSlotIndex: MutableIntState,
    snackbarScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    onScheduled: () -> Unit,
) {
    // The handoff uses the session's own slot list. When the session is null, the list is empty
    // and the helper returns at once.
    finishScheduleMoveSessionWithCalendarHandoff(
        scheduleMoveSession.value,
        scheduleMoveSession.value?.slots.orEmpty(),
        scheduleMoveSlotIndex.intValue,
        snackbarScope,
        snackbarHostState,
    )
    // The reset happens after the handoff has read the session. The index returns to 0 so the next
    // session starts at its first slot.
    scheduleMoveSession.value = null
    scheduleMoveSlotIndex.intValue = 0
    // onScheduled still runs when the handoff returned early, so the caller is notified whether or
    // not a calendar launch happened.
    onScheduled()
}
