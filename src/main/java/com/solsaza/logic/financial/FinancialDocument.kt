/*
 * Holds one quote, invoice or receipt together with its ledger of payments and refunds, and
 * recomputes every total from those lists each time it is read. FinancialEngine produces new
 * copies of it as the state changes.
 */
package com.solsaza.logic.financial

import com.solsaza.logic.model.Money

data class FinancialDocument(
    val quoteId: String,
    val documentNumber: String,
    val clientId: String,
    val state: TransactionState,
    val grandTotal: Money,
    val dueDateIso: String?,
    val payments: List<LedgerPaymentRecord>,
    val refunds: List<LedgerPaymentRecord> = emptyList(),
) {
    val totalPaid: Money
        get() = payments.fold(Money.zero()) { acc, row -> acc + row.amount }

    val totalRefunded: Money
        get() = refunds.fold(Money.zero()) { acc, row -> acc + row.amount }

    /**
     * Clamped at zero so refunds never give a negative amount; for example, paid 5000 cents and
     * refunded 7000 gives 0.
     */
    val netPaid: Money
        get() {
            val net = totalPaid - totalRefunded
            return if (net.cents < 0L) Money.zero() else net
        }

    /**
     * Overpayment shows as nothing remaining rather than as a credit: a total of 10000 cents with
     * 12000 net paid gives 0.
     */
    val remainingBalance: Money
        get() {
            val due = grandTotal - netPaid
            return if (due.cents < 0L) Money.zero() else due
        }

    val isInvoicePhase: Boolean
        get() = state == TransactionState.INVOICE_UNPAID
            || state == TransactionState.INVOICE_PARTIALLY_PAID
            || state == TransactionState.INVOICE_OVERDUE

    val isReceiptPhase: Boolean
        get() = state == TransactionState.RECEIPT_SETTLED
            || state == TransactionState.RECEIPT_REFUNDED
}
