/*
 * Moves a FinancialDocument through its quote, invoice and receipt states, returning an updated
 * copy and throwing IllegalArgumentException when a require check fails. Converting a quote opens
 * the invoice. Payments are then appended, capped at the balance, until net paid reaches the grand
 * total. Refunds are appended, capped at net paid, and move the document back to partially paid or
 * on to refunded. Ledger entry ids come from the clock plus a random suffix.
 */
package com.solsaza.logic.financial

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import kotlin.random.Random
import kotlin.time.Clock

/**
 * Pure financial state machine. Returns a new [FinancialDocument] without I/O or persistence.
 */
object FinancialEngine {
    /**
     * Converts a draft or sent quote into an unpaid invoice (numbering only; due date optional).
     */
    fun convertQuoteToInvoice(
        document: FinancialDocument,
        invoiceNumber: String,
        invoiceSentAtIso: String,
        dueDateIso: String?,
    ): FinancialDocument {
        // Only quote states may convert, so an invoice or receipt cannot be renumbered this way.
        require(
            document.state == TransactionState.QUOTE_DRAFT ||
                document.state == TransactionState.QUOTE_SENT,
        ) { "Only draft or sent quotes can convert to invoices." }
        require(invoiceNumber.isNotBlank()) { "Invoice number is required." }
        // The grand total and ledger entries carry over unchanged, and a missing or blank due date
        // is stored as null.
        return document.copy(
            documentNumber = invoiceNumber.trim(),
            state = TransactionState.INVOICE_UNPAID,
            dueDateIso = dueDateIso?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Records a payment. When cumulative paid reaches [FinancialDocument.grandTotal], issues a $0 balance
     * receipt ([TransactionState.RECEIPT_SETTLED]). Partial payments keep the invoice phase open.
     */
    fun applyPayment(
        document: FinancialDocument,
        paymentAmount: Money,
        recordedAtIso: String,
        method: PaymentMethod = PaymentMethod.NONE,
        transactionRef: String? = null,
        balanceDueByIso: String? = null,
    ): FinancialDocument {
        // Quote and receipt states are rejected, so a settled receipt must be reopened by a refund
        // before it can take another payment.
        require(
            document.state == TransactionState.INVOICE_UNPAID ||
                document.state == TransactionState.INVOICE_PARTIALLY_PAID ||
                document.state == TransactionState.INVOICE_OVERDUE,
        ) { "Payments can only be applied to open invoices." }
        require(paymentAmount.cents > 0L) { "Payment amount must be positive." }
        // Overpayment is capped at what is still owed: with a total of 10000 cents and 6000 net
        // paid, a payment of 7000 records only 4000.
        val applied = if (paymentAmount.cents > document.remainingBalance.cents) {
            document.remainingBalance
        } else {
            paymentAmount
        }
        val newPayment = LedgerPaymentRecord(
            id = newPaymentId(),
            amount = applied,
            recordedAtIso = recordedAtIso.trim(),
            method = method,
            transactionRef = transactionRef?.trim()?.takeIf { it.isNotEmpty() },
        )
        val updatedPayments = document.payments + newPayment
        // Settlement is judged on net paid, so earlier refunds count against it; in the example
        // above net paid reaches 10000 and the document settles.
        val updatedPaid = document.copy(payments = updatedPayments).netPaid
        val settled = updatedPaid.cents >= document.grandTotal.cents
        val newState = if (settled) {
            TransactionState.RECEIPT_SETTLED
        } else {
            TransactionState.INVOICE_PARTIALLY_PAID
        }
        // A settled receipt drops its due date, while an open balance takes the new due date if
        // one is given and otherwise keeps the old one.
        val dueDate = if (settled) {
            null
        } else {
            balanceDueByIso?.trim()?.takeIf { it.isNotEmpty() }
                ?: document.dueDateIso
        }
        return document.copy(
            state = newState,
            dueDateIso = dueDate,
            payments = updatedPayments,
        )
    }

    /**
     * Records a refund against net payments. Zero net received produces [TransactionState.RECEIPT_REFUNDED].
     * Partial refunds reopen the invoice phase for the remaining balance.
     */
    fun applyRefund(
        document: FinancialDocument,
        refundAmount: Money,
        recordedAtIso: String,
        method: PaymentMethod = PaymentMethod.NONE,
        transactionRef: String? = null,
        balanceDueByIso: String? = null,
    ): FinancialDocument {
        // No state check is made here, so any document with positive net paid can be refunded.
        require(refundAmount.cents > 0L) { "Refund amount must be positive." }
        require(document.netPaid.cents > 0L) { "Nothing received to refund." }
        // Refunds are capped at net paid: with 10000 cents paid, a refund of 15000 records 10000
        // and net paid drops to 0.
        val applied = if (refundAmount.cents > document.netPaid.cents) {
            document.netPaid
        } else {
            refundAmount
        }
        val refundEntry = LedgerPaymentRecord(
            id = newRefundId(),
            amount = applied,
            recordedAtIso = recordedAtIso.trim(),
            method = method,
            transactionRef = transactionRef?.trim()?.takeIf { it.isNotEmpty() },
        )
        val updatedRefunds = document.refunds + refundEntry
        val updated = document.copy(refunds = updatedRefunds)
        // With a total of 10000 and 10000 net paid, a 3000 refund leaves 7000 and reopens the
        // document as partially paid, while refunding everything gives RECEIPT_REFUNDED.
        val newState = when {
            updated.netPaid.cents <= 0L -> TransactionState.RECEIPT_REFUNDED
            updated.netPaid.cents < document.grandTotal.cents -> TransactionState.INVOICE_PARTIALLY_PAID
            else -> TransactionState.RECEIPT_SETTLED
        }
        // A reopened balance always gets a due date: the one given, else the existing one, else
        // the refund's own recorded time.
        val dueDate = when {
            newState == TransactionState.RECEIPT_REFUNDED -> null
            newState == TransactionState.INVOICE_PARTIALLY_PAID -> {
                balanceDueByIso?.trim()?.takeIf { it.isNotEmpty() }
                    ?: document.dueDateIso?.trim()?.takeIf { it.isNotEmpty() }
                    ?: recordedAtIso.trim()
            }
            else -> null
        }
        // Copies from updated rather than document so the new refund entry is kept alongside the
        // new state.
        return updated.copy(state = newState, dueDateIso = dueDate)
    }

    /** Invoice number on the quote when present; otherwise the quote ID. */
    fun effectiveDocumentNumber(quote: Quote): String =
        quote.invoiceNumber?.trim()?.takeIf { it.isNotEmpty() } ?: quote.quoteId.trim()

    /**
     * Each id joins the current epoch milliseconds with a random suffix from 0 to 9999, with a
     * pay- or ref- prefix marking the entry type.
     */
    private fun newPaymentId(): String =
        "pay-${Clock.System.now().toEpochMilliseconds()}-${Random.nextInt(10_000)}"

    private fun newRefundId(): String =
        "ref-${Clock.System.now().toEpochMilliseconds()}-${Random.nextInt(10_000)}"
}
