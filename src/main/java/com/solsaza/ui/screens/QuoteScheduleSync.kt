/*
 * Keeps the quote editor's schedule fields in step with the stored copy of the quote, then takes
 * any pending schedule undo offer for it. The function looks the client and quote up again through
 * ClientManager. If any of the four schedule values differs, it copies all four into both the
 * quote state and the separate schedule states. It then takes an offer from
 * QuoteScheduleUndoHandoff for this client and quote id. If an offer exists, the snackbar is
 * launched in the given scope, with every editor state passed through so it works on the same
 * state the editor shows.
 */
package com.solsaza.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.logic.billing.Quote
import com.solsaza.ui.quote.QuoteEditorDerivedQuote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Re-reads the quote's schedule from the live client list and offers a pending schedule undo for this quote. */
internal suspend fun syncQuoteSchedule(
    client: BusinessClient,
    scope: CoroutineScope,
    currentQuote: androidx.compose.runtime.MutableState<Quote>,
    scheduledDate: androidx.compose.runtime.MutableState<String?>,
    scheduledStartEpochMillis: androidx.compose.runtime.MutableState<Long?>,
    scheduledDurationMinutes: androidx.compose.runtime.MutableState<Int?>,
    quoteScheduleRule: androidx.compose.runtime.MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    derived: QuoteEditorDerivedQuote,
    onSave: (Quote) -> Boolean,
    isLocked: androidx.compose.runtime.MutableState<Boolean>,
    invoiceSentAt: androidx.compose.runtime.MutableState<String>,
    isApprovedState: androidx.compose.runtime.MutableState<Boolean>,
    approvedAt: androidx.compose.runtime.MutableState<String>,
    declinedAt: androidx.compose.runtime.MutableState<String>,
    jobCompletedAt: androidx.compose.runtime.MutableState<String>,
    sentToCustomerAt: androidx.compose.runtime.MutableState<String>,
    thankYouSentAt: androidx.compose.runtime.MutableState<String>,
    hasPersistedOnce: androidx.compose.runtime.MutableState<Boolean>,
    gridItems: androidx.compose.runtime.MutableState<List<com.solsaza.ui.quote.GridItem>>,
) {
    // If the client or the quote is no longer in the live list, nothing is synced and the undo
    // handoff is never consulted.
    val liveClient = ClientManager.getAllClients().firstOrNull { it.id == client.id } ?: return
    val liveQuote = liveClient.quotes.firstOrNull { it.quoteId == currentQuote.value.quoteId } ?: return
    // Any single mismatch among date, start, duration and recurrence rule copies all four, so a
    // null value on the live quote also clears that value in the editor.
    if (
        liveQuote.scheduledDate != scheduledDate.value ||
        liveQuote.scheduledStartEpochMillis != scheduledStartEpochMillis.value ||
        liveQuote.scheduledDurationMinutes != scheduledDurationMinutes.value ||
        liveQuote.scheduleRecurrenceRule != quoteScheduleRule.value
    ) {
        // The quote state is copied rather than replaced with liveQuote, so every other field of
        // the editor's quote, including unsaved edits, is kept.
        currentQuote.value = currentQuote.value.copy(
            scheduledDate = liveQuote.scheduledDate,
            scheduledStartEpochMillis = liveQuote.scheduledStartEpochMillis,
            scheduledDurationMinutes = liveQuote.scheduledDurationMinutes,
            scheduleRecurrenceRule = liveQuote.scheduleRecurrenceRule,
        )
        // The separate schedule states must take the same values as currentQuote, or the editor's
        // schedule fields and its quote would disagree.
        scheduledDate.value = liveQuote.scheduledDate
        scheduledStartEpochMillis.value = liveQuote.scheduledStartEpochMillis
        scheduledDurationMinutes.value = liveQuote.scheduledDurationMinutes
        quoteScheduleRule.value = liveQuote.scheduleRecurrenceRule
    }
    // The quote id is read after the sync; a null result means no offer is pending and nothing
    // more happens.
    val scheduleUndo = QuoteScheduleUndoHandoff.takeScheduleUndoOffer(client.id, currentQuote.value.quoteId)
    if (scheduleUndo != null) {
        // The snackbar call runs in its own coroutine, so this function does not wait for it to
        // finish.
        scope.launch {
            scheduleUndoOfferSnackbar(
                snackbarHostState = snackbarHostState,
                scheduleUndoPrev = scheduleUndo,
                scheduledDate = scheduledDate,
                scheduledStartEpochMillis = scheduledStartEpochMillis,
                scheduledDurationMinutes = scheduledDurationMinutes,
                quoteScheduleRule = quoteScheduleRule,
                currentQuote = currentQuote,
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
                hasPersistedOnce = hasPersistedOnce,
                gridItems = gridItems,
            )
        }
    }
}
