/*
 * Maps each quote lifecycle action to the fixed button text shown for it; only the share action
 * depends on the quote, so callers pass a quote only when they want the resend wording.
 */
@file:JvmName("QuoteLifecycleActionLabelsKt")

package com.solsaza.ui

import com.solsaza.logic.QuoteLifecycleActionType
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.billing.Quote

fun QuoteLifecycleActionType.buttonLabel(quote: Quote? = null): String = when (this) {
    QuoteLifecycleActionType.LOCK_QUOTE -> "Lock quote"
    QuoteLifecycleActionType.SHARE_HTML -> {
        // With no quote, or a quote whose registry status is anything but SENT, the label falls
        // back to "Email quote".
        if (quote != null && QuoteStatusRegistry.getQuoteStatus(quote) == QuoteStatus.SENT) {
            "Resend quote"
        } else {
            "Email quote"
        }
    }
    QuoteLifecycleActionType.SET_SCHEDULE_DATE -> "Set schedule date"
    QuoteLifecycleActionType.RECORD_DEPOSIT -> "Record deposit"
    QuoteLifecycleActionType.FINAL_INVOICE -> "Final invoice"
    QuoteLifecycleActionType.REQUEST_BALANCE -> "Request balance"
    QuoteLifecycleActionType.RECORD_PAYMENT -> "Record payment"
    QuoteLifecycleActionType.RECORD_REFUND -> "Record refund"
    QuoteLifecycleActionType.CHASE_PAYMENT -> "Chase payment"
}
