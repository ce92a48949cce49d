/*
 * Undoes a quote's settlement. Every live positive payment is marked voided and mirrored by a
 * reversal entry in the refund ledger, and the paid and received fields are reset.
 */
package com.solsaza.logic.financial

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money

/** Shared clear/void semantics for quote settlement. */
object QuotePaymentState {

    fun voidSettlement(quote: Quote, voidedAtIso: String): Quote {
        var workingLedger = quote.paymentLedger
        // This list is taken before the map below marks these rows voided, so the loop still sees
        // them. Rows that are already voided, or whose amount is zero or negative, are skipped, so
        // calling this again adds no new reversals.
        val inbound = workingLedger.filter { !it.voided && it.amount.cents > 0L }
        workingLedger = workingLedger.map {
            if (!it.voided && it.amount.cents > 0L) it.copy(voided = true) else it
        }
        // Each voided inbound payment is mirrored by a reversal entry in the refund ledger.
        var workingRefundLedger = quote.refundLedger
        for (p in inbound) {
            workingRefundLedger = workingRefundLedger + LedgerPaymentRecord(
                id = "void-${p.id}",
                amount = p.amount,
                recordedAtIso = voidedAtIso,
                method = p.method,
                transactionRef = "void:${p.id}"
            )
        }
        return quote.copy(
            paymentLedger = workingLedger,
            refundLedger = workingRefundLedger,
            amountReceived = Money.zero(),
            depositReceivedAt = null,
            lastPaymentReceivedAt = null,
            refundedAt = null,
            paymentTransactionId = null,
            paidAt = null,
            isPaid = false
        )
    }

    /**
     * Uses the last payment time as the void timestamp, or the quote date when no payment time is
     * recorded.
     */
    fun clearedSettlement(quote: Quote): Quote =
        voidSettlement(quote, quote.lastPaymentReceivedAt ?: quote.date)
}
