/*
 * Brings the editor's schedule state into line with the client's stored copy of the quote, then
 * passes any pending schedule undo offer to restoreScheduleUndo. The four schedule values are held
 * twice: once inside currentQuote and once in separate MutableState holders. Both copies are
 * written together so they stay equal. The undo offer is looked up by client id and quote id. The
 * other editor states are passed through unchanged so the restore step works on the same holders
 * the screen uses.
 */
package com.welbelix.solsaza

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.logic.billing.DiscountType
import com.solsaza.logic.billing.Quote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pulls schedule changes stored on the client's copy of the quote into the editor state,
 * then shows a pending schedule undo offer if one was handed off for this quote.
 */
suspend fun syncQuoteSchedule(
    client: BusinessClient,
    scope: CoroutineScope,
    currentQuote: MutableState<Quote>,
    scheduledDate: MutableState<String>,
    scheduledStartEpochMillis: MutableState<Long>,
    scheduledDurationMinutes: MutableState<Int>,
    quoteScheduleRule: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    onSave: (Quote) -> Unit,
    gridItems: MutableState<List<GridItem>>,
    selectedDiscountType: MutableState<DiscountType>,
    paymentTermsField: MutableState<InputFieldState>,
    downPaymentField: MutableState<InputFieldState>,
    showLogoOverride: MutableState<Boolean>,
    isLocked: MutableState<Boolean>,
    isApprovedState: MutableState<Boolean>,
    approvedAt: MutableState<String>,
    declinedAt: MutableState<String>,
    jobCompletedAt: MutableState<String>,
    invoiceSentAt: MutableState<String>,
    sentToCustomerAt: MutableState<String>,
    thankYouSentAt: MutableState<String>,
    hasPersistedOnce: MutableState<Boolean>
) {
    // The quote is matched by quoteId. If the client has no quote with that id, the function
    // returns early: nothing is synced and no undo offer is looked up.
    val live = client.quotes.find { it.quoteId == currentQuote.value.quoteId } ?: return
    // A difference in any one of the four schedule values causes all four to be copied. When all
    // four already match, no state is written.
    if (live.scheduledDate != scheduledDate.value ||
        live.scheduledStartEpochMillis != scheduledStartEpochMillis.value ||
        live.scheduledDurationMinutes != scheduledDurationMinutes.value ||
        live.scheduleRecurrenceRule != quoteScheduleRule.value
    ) {
        // copy keeps every other field of the edited quote as it is and replaces only the schedule
        // values with those from the stored quote.
        currentQuote.value = currentQuote.value.copy(
            scheduledDate = live.scheduledDate,
            scheduledStartEpochMillis = live.scheduledStartEpochMillis,
            scheduledDurationMinutes = live.scheduledDurationMinutes,
            scheduleRecurrenceRule = live.scheduleRecurrenceRule
        )
        // The separate holders get the same four values, so anything that reads them agrees with
        // currentQuote.
        scheduledDate.value = live.scheduledDate
        scheduledStartEpochMillis.value = live.scheduledStartEpochMillis
        scheduledDurationMinutes.value = live.scheduledDurationMinutes
        quoteScheduleRule.value = live.scheduleRecurrenceRule
    }
    // This runs after the sync and uses the quote id. A null result means no offer is pending for
    // this client and quote.
    val scheduleUndoPrev = QuoteScheduleUndoHandoff.takeScheduleUndoOffer(client.id, currentQuote.value.quoteId)
    if (scheduleUndoPrev != null) {
        // Because this is launched in scope rather than called directly, this function returns
        // without waiting for restoreScheduleUndo to finish.
        scope.launch {
            // restoreScheduleUndo receives the same MutableState holders, scope and onSave that
            // this function uses, so any change it makes goes straight to the editor's state.
            restoreScheduleUndo(
                snackbarHostState = snackbarHostState,
                prev = scheduleUndoPrev,
                scheduledDate = scheduledDate,
                scheduledStartEpochMillis = scheduledStartEpochMillis,
                scheduledDurationMinutes = scheduledDurationMinutes,
                quoteScheduleRule = quoteScheduleRule,
                currentQuote = currentQuote,
                client = client,
                scope = scope,
                onSave = onSave,
                gridItems = gridItems,
                selectedDiscountType = selectedDiscountType,
                paymentTermsField = paymentTermsField,
                downPaymentField = downPaymentField,
                showLogoOverride = showLogoOverride,
                isLocked = isLocked,
                isApprovedState = isApprovedState,
                approvedAt = approvedAt,
                declinedAt = declinedAt,
                jobCompletedAt = jobCompletedAt,
                invoiceSentAt = invoiceSentAt,
                sentToCustomerAt = sentToCustomerAt,
                thankYouSentAt = thankYouSentAt,
                hasPersistedOnce = hasPersistedOnce
            )
        }
    }
}
