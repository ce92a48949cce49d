/*
 * Offers a short "Schedule updated." snackbar with an Undo action after a schedule change and
 * reverts that change only if Undo is tapped. On Undo, the previous date, start time, duration and
 * recurrence rule from the ScheduleUndoOffer are written back into the editor's schedule states,
 * then persistQuote is called with a copy of the current quote carrying those same values. If the
 * snackbar ends any other way, nothing is changed or saved.
 */
package com.solsaza.ui.screens

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.logic.billing.Quote
import com.solsaza.ui.quote.GridItem
import com.solsaza.ui.quote.QuoteEditorDerivedQuote

import kotlinx.coroutines.CoroutineScope

internal suspend fun scheduleUndoOfferSnackbar(
    snackbarHostState: SnackbarHostState,
    scheduleUndoPrev: QuoteScheduleUndoHandoff.ScheduleUndoOffer,
    scheduledDate: MutableState<String?>,
    scheduledStartEpochMillis: MutableState<Long?>,
    scheduledDurationMinutes: MutableState<Int?>,
    quoteScheduleRule: MutableState<String?>,
    currentQuote: MutableState<Quote>,
    derived: QuoteEditorDerivedQuote,
    client: BusinessClient,
    scope: CoroutineScope,
    onSave: (Quote) -> Boolean,
    isLocked: MutableState<Boolean>,
    invoiceSentAt: MutableState<String>,
    isApprovedState: MutableState<Boolean>,
    approvedAt: MutableState<String>,
    declinedAt: MutableState<String>,
    jobCompletedAt: MutableState<String>,
    sentToCustomerAt: MutableState<String>,
    thankYouSentAt: MutableState<String>,
    hasPersistedOnce: MutableState<Boolean>,
    gridItems: MutableState<List<GridItem>>,
) {
    val prev = scheduleUndoPrev
    // Suspends until the snackbar finishes: ActionPerformed when Undo is tapped, otherwise
    // Dismissed once the short duration runs out; with no dismiss icon, Undo is the only button
    // shown.
    val result = snackbarHostState.showSnackbar(
        message = "Schedule updated.",
        actionLabel = "Undo",
        withDismissAction = false,
        duration = SnackbarDuration.Short,
    )
    // The schedule states are set before persistQuote runs, so they already hold the restored
    // values while the save happens.
    if (result == SnackbarResult.ActionPerformed) {
        // Restore the previous schedule; the recurrence rule only applies when a date is set.
        scheduledDate.value = prev.scheduledDate
        scheduledStartEpochMillis.value = prev.scheduledStartEpochMillis
        scheduledDurationMinutes.value = prev.scheduledDurationMinutes
        // Example: prev.scheduledDate = null with a non-null prev rule leaves quoteScheduleRule
        // null, not the old rule.
        quoteScheduleRule.value =
            if (prev.scheduledDate == null) null else prev.scheduleRecurrenceRule
        // The override repeats the four values just written to the states, applying the same
        // null-date rule, so a change to one assignment must be mirrored in the copy below.
        persistQuote(
            derived = derived,
            client = client,
            scope = scope,
            onSave = onSave,
            isLocked = isLocked,
            invoiceSentAt = invoiceSentAt,
            isApprovedState = isApprovedState,
            approvedAt = approvedAt,
            declinedAt = declinedAt,
            jobCompletedAt = jobCompletedAt,
            sentToCustomerAt = sentToCustomerAt,
            thankYouSentAt = thankYouSentAt,
            scheduledDate = scheduledDate,
            scheduledStartEpochMillis = scheduledStartEpochMillis,
            scheduledDurationMinutes = scheduledDurationMinutes,
            quoteScheduleRule = quoteScheduleRule,
            snackbarHostState = snackbarHostState,
            currentQuote = currentQuote,
            hasPersistedOnce = hasPersistedOnce,
            gridItems = gridItems,
            quoteOverride = currentQuote.value.copy(
                scheduledDate = prev.scheduledDate,
                scheduledStartEpochMillis = prev.scheduledStartEpochMillis,
                scheduledDurationMinutes = prev.scheduledDurationMinutes,
                scheduleRecurrenceRule = if (prev.scheduledDate == null) {
                    // Same case as the state above: no previous date means the saved quote carries
                    // no recurrence rule.
                    null
                } else {
                    // With a previous date present, the old recurrence rule is restored unchanged,
                    // including when it is itself null.
                    prev.scheduleRecurrenceRule
                },
            ),
        )
    }
}
