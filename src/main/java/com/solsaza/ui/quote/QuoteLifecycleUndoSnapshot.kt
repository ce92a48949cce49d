package com.solsaza.ui.quote

import com.solsaza.logic.financial.LedgerPaymentRecord
import com.solsaza.logic.model.Money

/** Snapshot of a quote's lifecycle, payment and scheduling fields, kept for undo. */
data class QuoteLifecycleUndoSnapshot(
    val approvedAt: String?,
    val declinedAt: String?,
    val invoiceSentAt: String?,
    val isApprovedState: Boolean,
    val isLocked: Boolean,
    val isPaid: Boolean,
    val isRefunded: Boolean,
    val amountReceived: Money,
    val amountRefunded: Money,
    val paymentLedger: List<LedgerPaymentRecord>,
    val refundLedger: List<LedgerPaymentRecord>,
    val refundedAt: String?,
    val balanceDueBy: String?,
    val lastPaymentReceivedAt: String?,
    val depositReceivedAt: String?,
    val paidAt: String?,
    val receiptIssuedAt: String?,
    val receiptNumber: String?,
    val receiptSentToCustomerAt: String?,
    val paymentTransactionId: String?,
    val jobCompletedAt: String?,
    val lastSentAt: String?,
    val lastSentContentHash: Int?,
    val scheduleRecurrenceRule: String?,
    val scheduledDate: String?,
    val scheduledStartEpochMillis: Long?,
    val scheduledDurationMinutes: Int?,
    val sentToCustomerAt: String?,
    val thankYouSentAt: String?,
)
