/*
 * Turns a stored Quote into a FinancialDocument for FinancialEngine and copies the engine's result
 * back onto the Quote. A quote becomes an invoice once invoiceSentAt is non-blank. Invoice-phase
 * payments and refunds go through toFinancialDocument, then the engine, then applyDocumentToQuote.
 * Quote-phase money moves skip the engine and are written straight onto the quote's ledgers and
 * scalar totals. Both paths read ledgers through the same resolution step: stored rows minus
 * voided ones, or one synthetic row rebuilt from legacy scalar totals. Updated quotes are returned
 * as copies made with copy() rather than changed in place.
 */
package com.solsaza.logic.financial

import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.ar.OverdueAccountsEngine
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import kotlinx.datetime.LocalDate

/**
 * Bridge between [com.solsaza.logic.billing.Quote] and [FinancialEngine].
 * Derives transaction state from persisted quote fields.
 */
object QuoteFinancialBridge {

    /**
     * Builds the engine's view of a quote. The ledgers are resolved once and passed into
     * deriveTransactionState, so the derived state and the document's payments and refunds come
     * from the same rows.
     */
    fun toFinancialDocument(
        quote: Quote,
        clientId: String,
        today: LocalDate? = null
    ): FinancialDocument {
        val payments = resolvedPaymentLedger(quote)
        val refunds = resolvedRefundLedger(quote)
        // Without a today date the derived state can never be INVOICE_OVERDUE, because the overdue
        // check needs a date.
        val transactionState = deriveTransactionState(quote, today, payments, refunds)
        return FinancialDocument(
            quoteId = quote.quoteId,
            documentNumber = FinancialEngine.effectiveDocumentNumber(quote),
            clientId = clientId,
            state = transactionState,
            grandTotal = quote.grandTotal,
            dueDateIso = quote.balanceDueBy?.trim()?.takeIf { it.isNotEmpty() },
            payments = payments,
            refunds = refunds
        )
    }

    /**
     * The checks run in a fixed order: the refunded flag, then settlement, then the quote-phase
     * status, then the invoice-phase partial or overdue test. The earlier checks win, so a
     * refunded quote never reads as settled or overdue.
     */
    fun deriveTransactionState(
        quote: Quote,
        today: LocalDate? = null,
        payments: List<LedgerPaymentRecord> = resolvedPaymentLedger(quote),
        refunds: List<LedgerPaymentRecord> = resolvedRefundLedger(quote)
    ): TransactionState {
        if (quote.isRefunded) return TransactionState.RECEIPT_REFUNDED

        // Net received is clamped at zero. For example, 300 paid and 500 refunded gives -200,
        // which is treated as 0, so the later partial-payment test sees nothing received.
        val netReceived = payments.fold(Money.zero()) { acc, p -> acc + p.amount }.minus(
            refunds.fold(Money.zero()) { acc, r -> acc + r.amount }
        ).let { if (it.cents < 0) Money.zero() else it }

        // Settlement accepts either the stored flag or enough net money. For example, a grandTotal
        // of 1000 with 1000 net received settles even when isPaid is false. A zero grandTotal with
        // nothing received also settles, since 0 >= 0.
        if (quote.isPaid || netReceived.cents >= quote.grandTotal.cents) {
            return TransactionState.RECEIPT_SETTLED
        }

        // The invoice phase is detected only from invoiceSentAt, not from the registry status or
        // invoiceNumber.
        val invoicePhase = !quote.invoiceSentAt.isNullOrBlank()
        if (!invoicePhase) {
            // Before any invoice is sent, only EXPIRED and the listed statuses escape QUOTE_DRAFT.
            // PAID or REFUNDED here still map to QUOTE_SENT, because a truly settled or refunded
            // quote has already returned above.
            return when (QuoteStatusRegistry.getQuoteStatus(quote)) {
                QuoteStatus.EXPIRED -> TransactionState.QUOTE_EXPIRED
                QuoteStatus.SENT,
                QuoteStatus.APPROVED,
                QuoteStatus.SCHEDULED,
                QuoteStatus.COMPLETED,
                QuoteStatus.INVOICE_SENT,
                QuoteStatus.PARTIAL_PAID,
                QuoteStatus.PAID,
                QuoteStatus.REFUNDED -> TransactionState.QUOTE_SENT
                else -> TransactionState.QUOTE_DRAFT
            }
        }

        return when {
            // Partial payment is judged on net received after refunds. 400 paid of 1000 with
            // 400 refunded reads as unpaid.
            netReceived
                .let { it.cents > 0 && it.cents < quote.grandTotal.cents } ->
                TransactionState.INVOICE_PARTIALLY_PAID
            // Partial payment is tested first, so a partly paid invoice past its date reads as
            // INVOICE_PARTIALLY_PAID rather than INVOICE_OVERDUE.
            today != null && OverdueAccountsEngine.isOverdueForChase(quote, today) ->
                TransactionState.INVOICE_OVERDUE
            else -> TransactionState.INVOICE_UNPAID
        }
    }

    /**
     * Converts through the engine, then stamps the trimmed invoice number and send date onto the
     * quote. The locked content hash is computed from the incoming quote, before those fields are
     * changed.
     */
    fun convertQuoteToInvoice(
        quote: Quote,
        clientId: String,
        invoiceNumber: String,
        invoiceSentAtIso: String,
        dueDateIso: String? = null
    ): Quote {
        // No today is passed, so the state handed to the engine is never INVOICE_OVERDUE.
        val doc = toFinancialDocument(quote, clientId)
        val converted = FinancialEngine.convertQuoteToInvoice(
            document = doc,
            invoiceNumber = invoiceNumber,
            invoiceSentAtIso = invoiceSentAtIso,
            dueDateIso = dueDateIso
        )
        return applyDocumentToQuote(quote, converted).copy(
            invoiceSentAt = invoiceSentAtIso.trim(),
            invoiceNumber = invoiceNumber.trim(),
            invoiceLockedContentHash = quote.computeContentHash()
        )
    }

    /**
     * Quotes not yet invoiced get the payment appended directly and are never force-settled.
     * Invoiced quotes go through FinancialEngine.applyPayment, and the returned document is merged
     * back.
     */
    fun applyPaymentToQuote(
        quote: Quote,
        clientId: String,
        paymentAmount: Money,
        balanceDueByIso: String,
        recordedAtIso: String,
        method: PaymentMethod = PaymentMethod.NONE,
        transactionRef: String? = null,
        today: LocalDate? = null
    ): Quote {
        if (quote.invoiceSentAt.isNullOrBlank()) {
            return applyQuotePhasePayment(
                quote = quote,
                paymentAmount = paymentAmount,
                balanceDueByIso = balanceDueByIso,
                recordedAtIso = recordedAtIso,
                method = method,
                transactionRef = transactionRef,
                settleReceipt = false
            )
        }
        // The state derived with today travels inside doc, so the engine sees overdue status when
        // a date is supplied.
        val doc = toFinancialDocument(quote, clientId, today)
        val updated = FinancialEngine.applyPayment(
            document = doc,
            paymentAmount = paymentAmount,
            recordedAtIso = recordedAtIso,
            method = method,
            transactionRef = transactionRef,
            balanceDueByIso = balanceDueByIso
        )
        return applyDocumentToQuote(quote, updated)
    }

    /**
     * Refunds follow the same phase split as payments. Here balanceDueByIso is optional, and
     * quote-phase fallbacks fill it in when it is missing.
     */
    fun applyRefundToQuote(
        quote: Quote,
        clientId: String,
        refundAmount: Money,
        recordedAtIso: String,
        method: PaymentMethod = PaymentMethod.NONE,
        transactionRef: String? = null,
        balanceDueByIso: String? = null,
        today: LocalDate? = null
    ): Quote {
        if (quote.invoiceSentAt.isNullOrBlank()) {
            return applyQuotePhaseRefund(
                quote = quote,
                refundAmount = refundAmount,
                recordedAtIso = recordedAtIso,
                method = method,
                transactionRef = transactionRef,
                balanceDueByIso = balanceDueByIso
            )
        }
        val doc = toFinancialDocument(quote, clientId, today)
        val updated = FinancialEngine.applyRefund(
            document = doc,
            refundAmount = refundAmount,
            recordedAtIso = recordedAtIso,
            method = method,
            transactionRef = transactionRef,
            balanceDueByIso = balanceDueByIso
        )
        return applyDocumentToQuote(quote, updated)
    }

    /**
     * Convenience: pays the entire outstanding receivable.
     */
    fun recordPaidInFull(
        quote: Quote,
        clientId: String,
        paidAtIso: String,
        method: PaymentMethod = PaymentMethod.NONE,
        today: LocalDate? = null
    ): Quote {
        // When nothing is outstanding, the quote is marked paid without adding a ledger row. Any
        // existing receipt date is kept, a receipt number is allocated and the due date is
        // cleared.
        val open = quote.outstandingReceivable
        if (open.cents <= 0) {
            return quote.copy(
                isPaid = true,
                paidAt = paidAtIso,
                receiptIssuedAt = quote.receiptIssuedAt ?: paidAtIso,
                receiptNumber = allocateReceiptNumber(quote),
                balanceDueBy = null
            )
        }
        // In the quote phase, settleReceipt=true forces settlement even if earlier refunds leave
        // net received below grandTotal. The stored paymentTransactionId is reused as the row's
        // reference.
        if (quote.invoiceSentAt.isNullOrBlank()) {
            return applyQuotePhasePayment(
                quote = quote,
                paymentAmount = open,
                balanceDueByIso = paidAtIso,
                recordedAtIso = paidAtIso,
                method = method,
                transactionRef = quote.paymentTransactionId,
                settleReceipt = true
            )
        }
        // In the invoice phase, settlement is not forced. Whether the quote ends up paid depends
        // on the engine's resulting state after the outstanding amount is applied.
        return applyPaymentToQuote(
            quote = quote,
            clientId = clientId,
            paymentAmount = open,
            balanceDueByIso = paidAtIso,
            recordedAtIso = paidAtIso,
            method = method,
            today = today
        )
    }

    /** Moves a quote into the invoice phase, converting it when no invoice has been sent yet. */
    fun prepareInvoicePhase(
        quote: Quote,
        clientId: String,
        invoiceSentAtIso: String
    ): Quote {
        // Legacy rows are normalized first, so an already-sent quote gains an invoice number and
        // lock hash before the early return.
        val withLegacyInvoiceNumber = reconcileLegacyInvoiceFields(quote)
        if (!withLegacyInvoiceNumber.invoiceSentAt.isNullOrBlank()) {
            // An already-invoiced quote keeps its original send date, and no new invoice number is
            // allocated.
            return withLegacyInvoiceNumber.copy(
                invoiceSentAt = withLegacyInvoiceNumber.invoiceSentAt ?: invoiceSentAtIso.trim()
            )
        }
        // The allocator receives both the quote id and any number already stored on the quote.
        val invoiceNumber = InvoiceOrderNumber.allocateOnConversion(
            existingQuoteId = withLegacyInvoiceNumber.quoteId,
            alreadyAssigned = withLegacyInvoiceNumber.invoiceNumber
        )
        // The existing balanceDueBy becomes the invoice due date and may be null.
        return convertQuoteToInvoice(
            quote = withLegacyInvoiceNumber,
            clientId = clientId,
            invoiceNumber = invoiceNumber,
            invoiceSentAtIso = invoiceSentAtIso.trim(),
            dueDateIso = withLegacyInvoiceNumber.balanceDueBy
        )
    }

    /**
     * Normalizes legacy rows already sent as invoices: missing invoice number,
     * missing receipt date or receipt number when paid, and missing locked content hash.
     */
    fun reconcileLegacyInvoiceFields(quote: Quote): Quote {
        // Quotes that were never sent as invoices are returned as the same instance.
        if (quote.invoiceSentAt.isNullOrBlank()) return quote
        var result = quote
        if (result.invoiceNumber.isNullOrBlank()) {
            // A missing invoice number falls back to the quote id.
            result = result.copy(invoiceNumber = result.quoteId)
        }
        if (result.isPaid) {
            if (result.receiptIssuedAt.isNullOrBlank()) {
                // The receipt date prefers paidAt, then lastPaymentReceivedAt. If both are blank,
                // receiptIssuedAt stays unset.
                val paidDay = result.paidAt?.trim()?.takeIf { it.isNotEmpty() }
                    ?: result.lastPaymentReceivedAt?.trim()?.takeIf { it.isNotEmpty() }
                if (paidDay != null) {
                    result = result.copy(receiptIssuedAt = paidDay)
                }
            }
            if (result.receiptNumber.isNullOrBlank()) {
                // The receipt number copies effectiveInvoiceNumber, which is read after the
                // invoice-number fallback above has been applied.
                result = result.copy(receiptNumber = result.effectiveInvoiceNumber)
            }
        }
        // An existing hash is never recomputed. A missing one is computed after the number and
        // receipt fields are filled in.
        if (result.invoiceLockedContentHash == null && !result.invoiceSentAt.isNullOrBlank()) {
            result = result.copy(invoiceLockedContentHash = result.computeContentHash())
        }
        return result
    }

    /**
     * The existing receiptNumber is passed on each time, and ReceiptOrderNumber decides what to
     * return for a quote that already has one.
     */
    private fun allocateReceiptNumber(quote: Quote): String =
        ReceiptOrderNumber.allocateOnSettlement(quote.receiptNumber)

    /**
     * Only positive amounts are accepted; anything else throws IllegalArgumentException. Payments
     * are capped at outstandingReceivable. For example, with 300 outstanding, a 500 payment
     * records 300.
     */
    private fun applyQuotePhasePayment(
        quote: Quote,
        paymentAmount: Money,
        balanceDueByIso: String,
        recordedAtIso: String,
        method: PaymentMethod,
        transactionRef: String? = null,
        settleReceipt: Boolean = false
    ): Quote {
        require(paymentAmount.cents > 0) { "Payment amount must be positive." }
        val actualPay = if (paymentAmount.cents > quote.outstandingReceivable.cents) {
            quote.outstandingReceivable
        } else {
            paymentAmount
        }
        // The id suffix counts every stored row, voided ones included. With two rows already
        // stored, the new id ends in -3.
        val newRecord = LedgerPaymentRecord(
            id = "pay-${quote.quoteId}-${quote.paymentLedger.size + 1}",
            amount = actualPay,
            recordedAtIso = recordedAtIso.trim(),
            method = method,
            transactionRef = transactionRef?.trim()?.takeIf { it.isNotEmpty() }
        )
        val newLedger = quote.paymentLedger + newRecord
        val newReceived = quote.amountReceived + actualPay
        // Settlement compares the cumulative amount received, less refunds, with grandTotal, not
        // the single payment.
        val settled = settleReceipt || newReceived.minus(quote.amountRefunded).cents >= quote.grandTotal.cents
        // On settlement, a receipt number is allocated, any existing receipt date is kept and the
        // due date is cleared. Otherwise the trimmed balanceDueByIso becomes the new due date.
        return quote.copy(
            paymentLedger = newLedger,
            amountReceived = newReceived,
            isPaid = settled,
            paidAt = if (settled) recordedAtIso else quote.paidAt,
            receiptIssuedAt = if (settled) (quote.receiptIssuedAt ?: recordedAtIso) else quote.receiptIssuedAt,
            receiptNumber = if (settled) allocateReceiptNumber(quote) else quote.receiptNumber,
            balanceDueBy = if (settled) null else balanceDueByIso.trim(),
            lastPaymentReceivedAt = recordedAtIso,
            paymentTransactionId = transactionRef?.trim()?.takeIf { it.isNotEmpty() } ?: quote.paymentTransactionId
        )
    }

    /**
     * Refunds need a positive amount and a positive netAmountReceived, and are capped at the net
     * received. For example, with 1000 received and 200 already refunded, a 900 request records
     * 800. The net then reaches 0 and the quote becomes fully refunded.
     */
    private fun applyQuotePhaseRefund(
        quote: Quote,
        refundAmount: Money,
        recordedAtIso: String,
        method: PaymentMethod,
        transactionRef: String? = null,
        balanceDueByIso: String? = null
    ): Quote {
        require(refundAmount.cents > 0) { "Refund amount must be positive." }
        val maxRefundable = quote.netAmountReceived
        require(maxRefundable.cents > 0) { "Nothing received to refund." }
        val actualRefund = if (refundAmount.cents > maxRefundable.cents) maxRefundable else refundAmount
        val newRefundRecord = LedgerPaymentRecord(
            id = "ref-${quote.quoteId}-${quote.refundLedger.size + 1}",
            amount = actualRefund,
            recordedAtIso = recordedAtIso.trim(),
            method = method,
            transactionRef = transactionRef?.trim()?.takeIf { it.isNotEmpty() }
        )
        val newRefundLedger = quote.refundLedger + newRefundRecord
        val newRefunded = quote.amountRefunded + actualRefund
        val newNetReceived = quote.amountReceived - newRefunded
        val fullyRefunded = newNetReceived.cents <= 0
        // A partial refund can leave the quote paid. For example, a grandTotal of 1000, 1200
        // received and a 100 refund gives a net of 1100, so isPaid stays true and paidAt is kept.
        val stillPaid = !fullyRefunded && newNetReceived.cents >= quote.grandTotal.cents
        return quote.copy(
            refundLedger = newRefundLedger,
            amountRefunded = newRefunded,
            isRefunded = fullyRefunded,
            refundedAt = recordedAtIso.trim(),
            isPaid = stillPaid,
            paidAt = if (stillPaid) quote.paidAt else null,
            balanceDueBy = if (fullyRefunded || stillPaid) {
                null
            } else {
                balanceDueByIso?.trim()?.takeIf { it.isNotEmpty() }
                    ?: quote.balanceDueBy?.trim()?.takeIf { it.isNotEmpty() }
                    ?: recordedAtIso.trim()
            }
        )
    }

    /**
     * The display helpers reuse the same resolution as the engine path, so shown rows match the
     * rows used for state and totals.
     */
    fun paymentLedgerForDisplay(quote: Quote): List<LedgerPaymentRecord> =
        resolvedPaymentLedger(quote)

    fun refundLedgerForDisplay(quote: Quote): List<LedgerPaymentRecord> =
        resolvedRefundLedger(quote)

    /** Resolve effective payment rows (explicit ledger or legacy scalar fallback). */
    private fun resolvedPaymentLedger(quote: Quote): List<LedgerPaymentRecord> {
        // A stored ledger is used as-is, minus voided rows. If every row is voided the result is
        // empty, and the scalar amountReceived is not used as a fallback.
        if (quote.paymentLedger.isNotEmpty()) return quote.paymentLedger.filter { !it.voided }
        if (quote.amountReceived.cents <= 0L) return emptyList()
        // The legacy payment date falls back through the last payment, the deposit, the paid date
        // and the quote date, then a fixed epoch date.
        val day = quote.lastPaymentReceivedAt?.trim()?.takeIf { it.isNotEmpty() }
            ?: quote.depositReceivedAt?.trim()?.takeIf { it.isNotEmpty() }
            ?: quote.paidAt?.trim()?.takeIf { it.isNotEmpty() }
            ?: quote.date.trim().takeIf { it.isNotBlank() }
            ?: "1970-01-01"
        // Legacy totals become one synthetic row carrying the whole amountReceived and the stored
        // transaction id.
        return listOf(
            LedgerPaymentRecord(
                id = "legacy-${quote.quoteId}",
                amount = quote.amountReceived,
                recordedAtIso = day,
                method = PaymentMethod.NONE,
                transactionRef = quote.paymentTransactionId
            )
        )
    }

    private fun resolvedRefundLedger(quote: Quote): List<LedgerPaymentRecord> {
        // A stored refund ledger wins, with voided rows dropped.
        if (quote.refundLedger.isNotEmpty()) return quote.refundLedger.filter { !it.voided }
        // With no stored refund rows, a positive amountRefunded becomes one synthetic row dated by
        // refundedAt, then paidAt, then the quote date.
        if (quote.amountRefunded.cents <= 0L) return emptyList()
        return listOf(
            LedgerPaymentRecord(
                id = "legacy-ref-${quote.quoteId}",
                amount = quote.amountRefunded,
                recordedAtIso = quote.refundedAt?.trim()?.takeIf { it.isNotEmpty() }
                    ?: quote.paidAt?.trim()?.takeIf { it.isNotEmpty() }
                    ?: quote.date.trim().takeIf { it.isNotBlank() }
                    ?: "1970-01-01",
                method = PaymentMethod.NONE
            )
        )
    }

    /**
     * Writes the document's ledgers, totals and state back onto the quote. isPaid and isRefunded
     * follow only doc.state, not the quote's earlier flags.
     */
    private fun applyDocumentToQuote(quote: Quote, doc: FinancialDocument): Quote {
        val totalPaid = doc.totalPaid
        val totalRefunded = doc.totalRefunded
        val settled = doc.state == TransactionState.RECEIPT_SETTLED
        val refundedFully = doc.state == TransactionState.RECEIPT_REFUNDED
        // The most recent payment or refund is taken as the last entry in each list, so list order
        // decides these dates and the transaction reference.
        val lastPaidAt = doc.payments.lastOrNull()?.recordedAtIso
        val lastRefundedAt = doc.refunds.lastOrNull()?.recordedAtIso

        val base = quote.copy(
            paymentLedger = doc.payments,
            refundLedger = doc.refunds,
            amountReceived = totalPaid,
            amountRefunded = totalRefunded,
            isPaid = settled,
            isRefunded = refundedFully,
            paidAt = if (settled) (lastPaidAt ?: quote.paidAt) else null,
            receiptIssuedAt = if (settled) (quote.receiptIssuedAt ?: lastPaidAt) else quote.receiptIssuedAt,
            receiptNumber = if (settled) allocateReceiptNumber(quote) else quote.receiptNumber,
            refundedAt = lastRefundedAt ?: quote.refundedAt,
            balanceDueBy = doc.dueDateIso,
            lastPaymentReceivedAt = lastPaidAt ?: quote.lastPaymentReceivedAt,
            paymentTransactionId = doc.payments.lastOrNull()?.transactionRef ?: quote.paymentTransactionId
        )

        // A full refund clears the paid flags and the due date. Any other unsettled state clears
        // paidAt, even when the quote had one before.
        val phaseAligned = when {
            refundedFully -> base.copy(
                isPaid = false,
                paidAt = null,
                balanceDueBy = null
            )
            !settled -> base.copy(isPaid = false, paidAt = null)
            else -> base
        }
        return phaseAligned
    }
}
