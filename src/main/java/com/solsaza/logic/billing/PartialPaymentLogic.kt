/*
 * Classifies a quote's payment state and turns it into the wording shown on receipts and invoices.
 * The record methods forward their arguments unchanged to QuoteFinancialBridge, which performs the
 * ledger update. The two presentation builders read ledger lines from PaymentLedgerPresentation
 * and deposit lines from DepositScheduleLogic. From these they fill an InvoicePaymentPresentation
 * with the amount due, header label, date text, summary lines and status banner. The caller
 * supplies money and date formatting as functions.
 */
package com.solsaza.logic.billing

import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.financial.PaymentLedgerPresentation
import com.solsaza.logic.financial.PaymentMethod
import com.solsaza.logic.financial.QuoteFinancialBridge
import com.solsaza.logic.model.Money

object PartialPaymentLogic {

    /**
     * True only when money is in hand and money is still owed on a quote that is neither paid nor
     * refunded. For example, 400 cents net received with 600 outstanding qualifies, while 0
     * received does not.
     */
    fun isPartiallyPaid(quote: Quote): Boolean =
        !quote.isPaid && !quote.isRefunded &&
            quote.netAmountReceived.cents > 0L &&
            quote.outstandingReceivable.cents > 0L

    /**
     * A quote that is already refunded, or whose net amount received is zero or less, is not
     * refundable.
     */
    fun isRefundable(quote: Quote): Boolean =
        !quote.isRefunded && quote.netAmountReceived.cents > 0L

    /**
     * The whole net amount received is offered; no cap or fee is applied here.
     */
    fun refundableBalance(quote: Quote): Money = quote.netAmountReceived

    /**
     * No checks happen here; every argument, defaults included, is passed straight to
     * QuoteFinancialBridge.applyRefundToQuote.
     */
    fun recordRefund(
        quote: Quote,
        refundAmount: Money,
        recordedAtIso: String,
        clientId: String = "",
        method: PaymentMethod = PaymentMethod.NONE,
        balanceDueByIso: String? = null,
        transactionRef: String? = null,
    ): Quote =
        QuoteFinancialBridge.applyRefundToQuote(
            quote = quote,
            clientId = clientId,
            refundAmount = refundAmount,
            recordedAtIso = recordedAtIso,
            method = method,
            transactionRef = transactionRef,
            balanceDueByIso = balanceDueByIso,
        )

    fun recordPaidInFull(
        quote: Quote,
        paidAtIso: String,
        clientId: String = "",
        method: PaymentMethod = PaymentMethod.NONE,
    ): Quote =
        QuoteFinancialBridge.recordPaidInFull(
            quote = quote,
            clientId = clientId,
            paidAtIso = paidAtIso,
            method = method,
        )

    /**
     * MilestoneStatusRegistry also uses this for deposit and milestone postings, passing
     * PaymentMethod.NONE and no transaction reference.
     */
    fun recordPartialPayment(
        quote: Quote,
        paymentAmount: Money,
        balanceDueByIso: String,
        recordedAtIso: String,
        clientId: String = "",
        method: PaymentMethod = PaymentMethod.NONE,
        transactionRef: String? = null,
    ): Quote =
        QuoteFinancialBridge.applyPaymentToQuote(
            quote = quote,
            clientId = clientId,
            paymentAmount = paymentAmount,
            balanceDueByIso = balanceDueByIso,
            recordedAtIso = recordedAtIso,
            method = method,
            transactionRef = transactionRef,
        )

    // Latest payment date, falling back to the deposit date.
    private fun paymentReceivedDateIso(quote: Quote): String? =
        quote.lastPaymentReceivedAt?.trim()?.takeIf { it.isNotEmpty() }
            ?: quote.depositReceivedAt?.trim()?.takeIf { it.isNotEmpty() }

    fun receiptPresentationForDocument(
        quote: Quote,
        receiptDateDisplay: String,
        formatMoney: (Money) -> String,
        formatStoredIsoDate: (String) -> String,
    ): InvoicePaymentPresentation {
        val ledgerLines = PaymentLedgerPresentation.detailLinesForDocument(quote, formatMoney, formatStoredIsoDate)
        // Date priority is an explicit paidAt, then the last payment or deposit date, then the
        // receipt date given by the caller.
        val paidOnIso = quote.paidAt?.trim()?.takeIf { it.isNotEmpty() }
        val paidDateDisplay = when {
            paidOnIso != null -> formatStoredIsoDate(paidOnIso)
            else -> paymentReceivedDateIso(quote)?.let(formatStoredIsoDate) ?: receiptDateDisplay
        }
        // With no ledger entries, a single synthetic "Paid:" line shows the gross amount received
        // on that date.
        val detailLines = ledgerLines.ifEmpty {
            listOf(InvoiceDocDetailLine("Paid:", "${formatMoney(quote.amountReceived)} on $paidDateDisplay"))
        }
        // The same flattened "label value" strings feed both the header and the totals, and
        // nothing is shown as due now.
        val flatLines = detailLines.map { line -> "${line.label} ${line.value}" }
        return InvoicePaymentPresentation(
            amountDueNow = Money.zero(),
            amountDueHeaderLabel = "Amount Paid (USD)",
            paymentDueDisplay = paidDateDisplay,
            docDetailLines = detailLines,
            headerSummaryLines = flatLines,
            totalsSummaryLines = flatLines,
            statusBanner = QuoteStatus.PAID.displayName,
        )
    }

    fun invoicePresentationForDocument(
        quote: Quote,
        invoiceDateDisplay: String,
        formatMoney: (Money) -> String,
        formatStoredIsoDate: (String) -> String,
    ): InvoicePaymentPresentation {
        // Built for every branch, though only the paid and unpaid branches read it.
        val schedule = DepositScheduleLogic.documentDepositLines(quote, formatMoney)
        // isPaid is tested first, so a paid quote never reaches the partial branch. A refunded
        // quote that still has a balance falls through to the unpaid branch.
        when {
            quote.isPaid -> {
                val paidOnIso = quote.paidAt?.trim()?.takeIf { it.isNotEmpty() }
                val paidDateDisplay = when {
                    paidOnIso != null -> formatStoredIsoDate(paidOnIso)
                    else -> paymentReceivedDateIso(quote)?.let(formatStoredIsoDate) ?: invoiceDateDisplay
                }
                val ledgerLines = PaymentLedgerPresentation.detailLinesForDocument(
                    quote,
                    formatMoney,
                    formatStoredIsoDate,
                )
                val detailLines = ledgerLines.ifEmpty {
                    listOf(
                        InvoiceDocDetailLine(
                            "Paid:",
                            "${formatMoney(quote.amountReceived)} on $paidDateDisplay",
                        ),
                    )
                }
                // Schedule lines appear in the header only when the quote has an upfront payment
                // split. The due-date slot keeps the invoice date rather than the paid date.
                val milestoneLines = if (DepositScheduleLogic.hasUpfrontPaymentSplit(quote)) {
                    schedule.scheduleLines
                } else {
                    emptyList()
                }
                return InvoicePaymentPresentation(
                    amountDueNow = Money.zero(),
                    amountDueHeaderLabel = "Amount Due (USD)",
                    paymentDueDisplay = invoiceDateDisplay,
                    docDetailLines = detailLines,
                    headerSummaryLines = milestoneLines,
                    totalsSummaryLines = detailLines.map { line -> "${line.label} ${line.value}" },
                    statusBanner = QuoteStatus.PAID.displayName,
                )
            }

            isPartiallyPaid(quote) -> {
                // paidAt is not consulted here; only the last payment or deposit date is used.
                val paidOnIso = paymentReceivedDateIso(quote)
                val paidDateDisplay = paidOnIso?.let(formatStoredIsoDate) ?: invoiceDateDisplay
                val dueByIso = quote.balanceDueBy?.trim()?.takeIf { it.isNotEmpty() }
                val dueDateDisplay = dueByIso?.let(formatStoredIsoDate) ?: invoiceDateDisplay
                val paidLabel = "${formatMoney(quote.amountReceived)} on $paidDateDisplay"
                // For example, 400 cents received and 600 outstanding with balanceDueBy set give
                // "<400> on <paid date>" and "<600> due <due date>". A blank balanceDueBy shows
                // the invoice date instead.
                val balanceLabel = "${formatMoney(quote.outstandingReceivable)} due $dueDateDisplay"
                val detailLines = listOf(
                    InvoiceDocDetailLine("Paid:", paidLabel),
                    InvoiceDocDetailLine("Balance due:", balanceLabel),
                )
                // Header and totals get identical lines, each prefixed with its label, and the
                // header amount is the outstanding balance.
                return InvoicePaymentPresentation(
                    amountDueNow = quote.outstandingReceivable,
                    amountDueHeaderLabel = "Balance Due (USD)",
                    paymentDueDisplay = dueDateDisplay,
                    docDetailLines = detailLines,
                    headerSummaryLines = listOf(
                        "Paid: $paidLabel",
                        "Balance due: $balanceLabel",
                    ),
                    totalsSummaryLines = listOf(
                        "Paid: $paidLabel",
                        "Balance due: $balanceLabel",
                    ),
                    statusBanner = QuoteStatus.PARTIAL_PAID.displayName,
                )
            }

            else -> {
                // Unpaid quotes show only the schedule: the amount due now comes from it, with no
                // detail lines, no totals lines and no banner.
                return InvoicePaymentPresentation(
                    amountDueNow = schedule.amountDueNow,
                    amountDueHeaderLabel = "Amount Due (USD)",
                    paymentDueDisplay = invoiceDateDisplay,
                    docDetailLines = emptyList(),
                    headerSummaryLines = schedule.scheduleLines,
                    totalsSummaryLines = emptyList(),
                    statusBanner = null,
                )
            }
        }
    }
}
