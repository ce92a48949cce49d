/*
 * Asks the user, through a short snackbar with an undo action, whether to keep a schedule change
 * that has already been applied. The call suspends until the snackbar ends. On undo it writes the
 * previous date, start time, duration and recurrence rule from the offer back into the shared
 * schedule states. It then passes those states and every other editor state to persistQuote, along
 * with a quote snapshot carrying the same restored schedule.
 */
package com.welbelix.solsaza

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.logic.billing.Quote
import com.solsaza.ui.UiCopy

import kotlinx.coroutines.CoroutineScope

/** Offers undo after a schedule change; undo restores the previous schedule and persists the quote. */
suspend fun showScheduleUndo(
    snackbarHostState: SnackbarHostState,
    scheduleUndoPrev: QuoteScheduleUndoHandoff.ScheduleUndoOffer,
    scheduledDate: MutableState<String?>,
    scheduledStartEpochMillis: MutableState<Long?>,
    scheduledDurationMinutes: MutableState<Int?>,
    quoteScheduleRule: MutableState<String?>,
    currentQuote: MutableState<Quote>,
    client: BusinessClient,
    scope: CoroutineScope,
    onQuoteSavedWithData: (Quote?) -> Unit,
    gridItems: MutableState<List<GridItem>>,
    selectedDiscountType: MutableState<com.solsaza.logic.billing.DiscountType>,
    paymentTermsField: MutableState<com.solsaza.logic.InputFieldState>,
    downPaymentField: MutableState<com.solsaza.logic.InputFieldState>,
    showLogoOverride: MutableState<Boolean?>,
    isLocked: MutableState<Boolean>,
    isApprovedState: MutableState<Boolean>,
    approvedAt: MutableState<String?>,
    declinedAt: MutableState<String?>,
    jobCompletedAt: MutableState<String?>,
    invoiceSentAt: MutableState<String?>,
    sentToCustomerAt: MutableState<String?>,
    thankYouSentAt: MutableState<String?>,
    hasPersistedToLocalDbSession: MutableState<Boolean>,
) {
    // Message and action label both come from the quote copy group.
    val m = UiCopy.quote
    // showSnackbar suspends until the user taps the action or the snackbar is dismissed, which
    // includes the short duration running out, and the when covers both results.
    when (snackbarHostState.showSnackbar(
        message = m.scheduleSnackUpdated,
        actionLabel = m.scheduleSnackUndo,
        duration = SnackbarDuration.Short,
    )) {
        SnackbarResult.ActionPerformed -> {
            // The restored states are written before persistQuote is called, so the holders it
            // receives already carry the old schedule.
            scheduledDate.value = scheduleUndoPrev.scheduledDate
            scheduledStartEpochMillis.value = scheduleUndoPrev.scheduledStartEpochMillis
            scheduledDurationMinutes.value = scheduleUndoPrev.scheduledDurationMinutes
            // A recurrence rule is kept only when the previous schedule had a date; an offer with
            // a null date and a non-null rule clears the rule, so the undone quote is left with
            // neither.
            quoteScheduleRule.value =
                if (scheduleUndoPrev.scheduledDate != null) scheduleUndoPrev.scheduleRecurrenceRule else null
            // currentQuote itself is not reassigned here; preSaveQuote is a copy of it whose four
            // schedule fields match the restored states.
            persistQuote(
                client = client,
                scope = scope,
                onQuoteSavedWithData = onQuoteSavedWithData,
                gridItems = gridItems,
                selectedDiscountType = selectedDiscountType,
                paymentTermsField = paymentTermsField,
                downPaymentField = downPaymentField,
                currentQuote = currentQuote,
                showLogoOverride = showLogoOverride,
                isLocked = isLocked,
                isApproved = isApprovedState,
                approvedAt = approvedAt,
                declinedAt = declinedAt,
                jobCompletedAt = jobCompletedAt,
                invoiceSentAt = invoiceSentAt,
                sentToCustomerAt = sentToCustomerAt,
                thankYouSentAt = thankYouSentAt,
                scheduledDate = scheduledDate,
                scheduledStartEpochMillis = scheduledStartEpochMillis,
                scheduledDurationMinutes = scheduledDurationMinutes,
                quoteScheduleRule = quoteScheduleRule,
                snackbarHostState = snackbarHostState,
                hasPersistedToLocalDbSession = hasPersistedToLocalDbSession,
                preSaveQuote = currentQuote.value.copy(
                    scheduledDate = scheduleUndoPrev.scheduledDate,
                    scheduledStartEpochMillis = scheduleUndoPrev.scheduledStartEpochMillis,
                    scheduledDurationMinutes = scheduleUndoPrev.scheduledDurationMinutes,
                    scheduleRecurrenceRule = if (scheduleUndoPrev.scheduledDate != null) {
                        scheduleUndoPrev.scheduleRecurrenceRule
                    } else {
                        // This follows the same null-date rule as the rule state above, keeping
                        // the snapshot and the state in agreement.
                        null
                    },
                ),
            )
        }
        // Dismissal keeps the changed schedule, and nothing is persisted from this function.
        SnackbarResult.Dismissed -> { /* keep changes */ }
    }
}
