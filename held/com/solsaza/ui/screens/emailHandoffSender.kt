/*
 * Turns a pending partial-payment invoice email flag into a single email handoff request. Every
 * editor state holder, setting and callback is passed on to requestEmailHandoff unchanged.
 */
package com.solsaza.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.DateDisplayStyle
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.billing.Quote
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.ui.quote.GridItem
import com.solsaza.ui.quote.QuoteEditorDerivedQuote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Reacts to a pending partial-payment invoice email: clears the flag, waits briefly,
 * then requests the email handoff.
 */
private suspend fun emailHandoffSender(
    pendingPartialPaymentInvoiceEmail: MutableState<Boolean>,
    client: BusinessClient,
    env: PlatformEnvironment,
    deliverAsReceipt: Boolean,
    deliverAsInvoice: Boolean,
    scope: CoroutineScope,
    hosts: QuoteEditorScreenHosts,
    quoteForRegistryAction: Quote,
    derived: QuoteEditorDerivedQuote,
    isLocked: MutableState<Boolean>,
    isApprovedState: MutableState<Boolean>,
    approvedAt: MutableState<String?>,
    declinedAt: MutableState<String?>,
    jobCompletedAt: MutableState<String?>,
    invoiceSentAt: MutableState<String?>,
    sentToCustomerAt: MutableState<String?>,
    thankYouSentAt: MutableState<String?>,
    scheduledDate: MutableState<String?>,
    scheduledStartEpochMillis: MutableState<Long?>,
    scheduledDurationMinutes: MutableState<Int?>,
    quoteScheduleRule: MutableState<String?>,
    currentQuote: MutableState<Quote?>,
    dateDisplayStyle: DateDisplayStyle,
    onSave: (Quote) -> Boolean,
    snackbarHostState: SnackbarHostState,
    hasPersistedOnce: MutableState<Boolean>,
    gridItems: MutableState<List<GridItem>>,
    expenseRegistry: ExpenseRegistry,
    showSendInvoiceOnCompleteDialog: MutableState<Boolean>,
) {
    // Returns at once when nothing is pending, so running this check again does nothing until the
    // flag is set true again.
    if (!pendingPartialPaymentInvoiceEmail.value) return
    // The flag is cleared before the delay, so a second call made during the 400 ms wait sees
    // false and cannot request another handoff.
    pendingPartialPaymentInvoiceEmail.value = false
    // If the calling coroutine is cancelled during this wait, delay throws CancellationException.
    // No handoff is requested, and the flag stays cleared.
    delay(400L)
    // The arguments are forwarded by name with the same values. The MutableState holders are
    // shared objects, so any changes requestEmailHandoff makes to them are seen by their owner.
    requestEmailHandoff(
        client = client,
        env = env,
        deliverAsReceipt = deliverAsReceipt,
        deliverAsInvoice = deliverAsInvoice,
        scope = scope,
        hosts = hosts,
        quoteForRegistryAction = quoteForRegistryAction,
        derived = derived,
        isLocked = isLocked,
        isApprovedState = isApprovedState,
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
        currentQuote = currentQuote,
        dateDisplayStyle = dateDisplayStyle,
        onSave = onSave,
        snackbarHostState = snackbarHostState,
        hasPersistedOnce = hasPersistedOnce,
        gridItems = gridItems,
        expenseRegistry = expenseRegistry,
        showSendInvoiceOnCompleteDialog = showSendInvoiceOnCompleteDialog,
    )
}
