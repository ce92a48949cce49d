/*
 * Holds a quote's payment and refund state as one immutable value: two flags, two Money totals,
 * two ledger lists and nullable text fields, compared and copied field by field.
 */
package com.solsaza.ui.quote

import com.solsaza.logic.financial.LedgerPaymentRecord
import com.solsaza.logic.model.Money

/**
 * The lists are kept as passed in, so a mutable list handed in can still change afterwards.
 */
internal data class QuoteLifecycleUndoSnapshotPaymentFields(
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
)
