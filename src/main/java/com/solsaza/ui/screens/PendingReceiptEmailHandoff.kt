/*
 * Turns a pending "email receipt after payment" request into one call to requestEmailHandoff. It
 * acts only while pendingReceiptEmailAfterPayment is true, clears that flag, waits a fixed 400 ms
 * and then forwards every other argument unchanged. Because the flag is reset before the wait, a
 * second call made during those 400 ms finds it false and returns at once, so one flag set yields
 * at most one handoff request.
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
 * Suspends for the delay, so it must run inside a coroutine; when the flag is false it returns
 * immediately without touching any other state.
 */
internal suspend fun pendingReceiptEmailHandoff(
    pendingReceiptEmailAfterPayment: MutableState<Boolean>,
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
    approvedAt: MutableState<String>,
    declinedAt: MutableState<String>,
    jobCompletedAt: MutableState<String>,
    invoiceSentAt: MutableState<String>,
    sentToCustomerAt: MutableState<String>,
    thankYouSentAt: MutableState<String>,
    scheduledDate: MutableState<String?>,
    scheduledStartEpochMillis: MutableState<Long?>,
    scheduledDurationMinutes: MutableState<Int?>,
    quoteScheduleRule: MutableState<String?>,
    currentQuote: MutableState<Quote>,
    dateDisplayStyle: DateDisplayStyle,
    onSave: (Quote) -> Boolean,
    snackbarHostState: SnackbarHostState,
    hasPersistedOnce: MutableState<Boolean>,
    gridItems: MutableState<List<GridItem>>,
    expenseRegistry: ExpenseRegistry?,
    showSendInvoiceOnCompleteDialog: MutableState<Boolean>,
) {
    // Clear the flag before waiting so the handoff is only requested once.
    if (!pendingReceiptEmailAfterPayment.value) return
    pendingReceiptEmailAfterPayment.value = false
    // If the calling coroutine is cancelled during this pause, delay throws and
    // requestEmailHandoff is never reached, while the flag stays false, so no later call retries
    // it.
    delay(400L)
    // Every argument is passed straight through by the same name, so a parameter added to
    // requestEmailHandoff must be added here as well.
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
