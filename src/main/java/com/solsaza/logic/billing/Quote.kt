package com.solsaza.logic.billing

import com.solsaza.logic.financial.LedgerPaymentRecord
import com.solsaza.logic.model.Money
import kotlinx.serialization.Serializable

@Serializable
data class Quote(
    val quoteId: String,

    /** Id of the linked client record. */
    val registryClientId: String = "",

    /** Customer key printed on the quote, separate from the internal [quoteId]. */
    val qbCustomerKey: String = "",

    val date: String = "",

    /** Epoch ms for [date]; 0 when unset. */
    val dateTimestamp: Long = 0L,

    val clientName: String = "",

    val address: String = "",

    val clientPhone: String = "",
    val clientEmail: String = "",
    val clientContactName: String = "",

    val items: List<LineItem>,

    val discountType: DiscountType = DiscountType.NONE,

    /** Discount rate applied when [discountType] is [DiscountType.CUSTOM]; 0–1 fraction. */
    val customDiscountRate: Double = 0.0,

    val paymentTerms: String = "DUE_ON_COMPLETION",

    val downPaymentPercentage: Double = 0.0,

    val config: TaxConfiguration = TaxConfiguration(),

    val isLocked: Boolean = false,

    /** Client accepted the quote. */
    val isApproved: Boolean = false,

    /** Marked as money received (independent of [isApproved]). */
    val isPaid: Boolean = false,

    /** Customer declined the quote. */
    val isDeclined: Boolean = false,

    /** Archived (soft-deleted) quote. */
    val isArchived: Boolean = false,

    val paymentTransactionId: String? = null,

    /** Checkout link for payment. */
    val paymentLink: String? = null,

    val paidAt: String? = null,

    /** Whether the sales tax has been marked as transferred. */
    val isTaxTransferred: Boolean = false,

    // ---- Job lifecycle timestamps ----

    /** When the quote was most recently sent to the customer. */
    val sentToCustomerAt: String? = null,

    /** When the customer approved the quote. */
    val approvedAt: String? = null,

    /** When the customer declined the quote. */
    val declinedAt: String? = null,

    /** Scheduled date label for the job. */
    val scheduledDate: String? = null,

    /** Scheduled job start as epoch millis. */
    val scheduledStartEpochMillis: Long? = null,

    /** Job duration in minutes. */
    val scheduledDurationMinutes: Int? = null,

    /** Recurrence rule for the scheduled job. */
    val scheduleRecurrenceRule: String? = null,

    /** When the job was marked complete. */
    val jobCompletedAt: String? = null,

    /** When the thank-you email was sent to the client. */
    val thankYouSentAt: String? = null,

    // ---- Post-completion: invoice + receipt ----

    /** When the invoice was sent to the customer. */
    val invoiceSentAt: String? = null,

    /**
     * Human-readable invoice number. When absent, [effectiveInvoiceNumber]
     * falls back to [quoteId].
     */
    val invoiceNumber: String? = null,

    /**
     * Human-readable receipt number. When absent, [effectiveReceiptNumber]
     * falls back to [effectiveInvoiceNumber].
     */
    val receiptNumber: String? = null,

    /** Inbound payment records. */
    val paymentLedger: List<LedgerPaymentRecord> = emptyList(),

    /** Outbound refund records. */
    val refundLedger: List<LedgerPaymentRecord> = emptyList(),

    /** Total amount refunded. */
    val amountRefunded: Money = Money.zero(),

    /** Refunded in full; no receivable remains. */
    val isRefunded: Boolean = false,

    /** Most recent refund timestamp. */
    val refundedAt: String? = null,

    /** When the receipt was issued. */
    val receiptIssuedAt: String? = null,

    /** When a receipt was last emailed to the customer. */
    val receiptSentToCustomerAt: String? = null,

    /** [computeContentHash] value stored at the last send; see [isModifiedSinceSent]. */
    val lastSentContentHash: Int? = null,

    /** [computeContentHash] value stored when the invoice was sent; see [isModifiedSinceInvoice]. */
    val invoiceLockedContentHash: Int? = null,

    /** When the quote was last delivered. */
    val lastSentAt: String? = null,

    /** First payment received (may be deposit or part toward full balance). */
    val depositReceivedAt: String? = null,

    /** Total customer payments received. */
    val amountReceived: Money = Money.zero(),

    /** Date the balance is due by. */
    val balanceDueBy: String? = null,

    /** Last partial or full payment received date. */
    val lastPaymentReceivedAt: String? = null,

    /** Installment schedule; may be empty. */
    val paymentMilestones: List<PaymentMilestone> = emptyList(),

    /** Per-quote override for showing the logo; null when not set. */
    val showLogoOverride: Boolean? = null,

) {

    /** Hash of the pricing and terms fields, stored when the quote or invoice is sent. */
    fun computeContentHash(): Int {
        // Only pricing and terms fields are mixed in, so edits to client details, dates or status
        // flags never count as a modification. Adding, removing or reordering a field changes
        // every hash, and all stored hashes would then compare as modified.
        var h = items.hashCode()
        h = 31 * h + discountType.hashCode()
        h = 31 * h + customDiscountRate.hashCode()
        h = 31 * h + config.salesTaxRate.hashCode()
        h = 31 * h + config.pricesIncludeSalesTax.hashCode()
        h = 31 * h + paymentTerms.hashCode()
        h = 31 * h + downPaymentPercentage.hashCode()
        h = 31 * h + paymentMilestones.hashCode()
        h = 31 * h + showLogoOverride.hashCode()
        return h
    }

    /** True when pricing changed after the last successful send. */
    val isModifiedSinceSent: Boolean
        get() {
            // A quote that was never sent, or that was sent without a stored hash, always reports
            // unmodified.
            if (lastSentAt.isNullOrBlank() || lastSentContentHash == null) return false
            val now = computeContentHash()
            return lastSentContentHash != null && now != lastSentContentHash
        }

    /** True when pricing changed after the invoice was sent. */
    val isModifiedSinceInvoice: Boolean
        get() {
            // Same rule as for the last send: no invoice send time or no stored hash means
            // unmodified.
            if (invoiceSentAt.isNullOrBlank() || invoiceLockedContentHash == null) return false
            val now = computeContentHash()
            return invoiceLockedContentHash != null && now != invoiceLockedContentHash
        }

    /** Federal tax set-aside on [grandTotal] at [TaxConfiguration.federalSaveRate]. */
    val federalTaxBuffer: Money
        get() = grandTotal.calculateTax(config.federalSaveRate)

    /** Customer total minus sales tax and federal tax buffer. */
    val netTakeHome: Money
        get() = grandTotal.minus(totalSalesTax).minus(federalTaxBuffer)

    /** Down payment share of [grandTotal] (percentage column is 0–100). */
    val downPaymentAmount: Money
        get() = grandTotal.times(downPaymentPercentage / 100)

    // This is based only on the down payment percentage, not on payments received. For example, a
    // grandTotal of 1000.00 at 25 gives 250.00 down and 750.00 remaining.
    val remainingBalance: Money
        get() = grandTotal.minus(downPaymentAmount)

    /** Net cumulative receipts after posted refunds, never below zero. */
    val netAmountReceived: Money
        get() {
            // Refunds can exceed receipts. For example, 100.00 received and 150.00 refunded gives
            // zero here, not -50.00.
            val net = amountReceived.minus(amountRefunded)
            return if (net.cents < 0) Money.zero() else net
        }

    /** Amount still owed; zero when refunded. */
    val outstandingReceivable: Money
        get() {
            // A full refund clears the receivable even when grandTotal exceeds net receipts.
            // Overpayment is clamped to zero rather than shown as a negative balance.
            if (isRefunded) return Money.zero()
            val out = grandTotal.minus(netAmountReceived)
            return if (out.cents < 0) Money.zero() else out
        }

    /** [invoiceNumber] when set, otherwise [quoteId]. */
    val effectiveInvoiceNumber: String
        get() = invoiceNumber?.trim().orEmpty().ifEmpty { quoteId }

    /** [receiptNumber] when set, otherwise [effectiveInvoiceNumber]. */
    val effectiveReceiptNumber: String
        get() = receiptNumber?.trim().orEmpty().ifEmpty { effectiveInvoiceNumber }

    // These body properties are computed once per instance, in declaration order, from the
    // constructor values, and copy() recomputes them. Each one reads only properties declared
    // above it, so moving one above a property it uses would make it read an uninitialized value.
    // Being outside the constructor, they take no part in equals or hashCode.
    val activeDiscountRate: Double = when (discountType) {
        DiscountType.NONE -> 0.0
        DiscountType.SENIOR -> config.seniorRate
        DiscountType.MILITARY -> config.militaryRate
        DiscountType.RESPONDER -> config.responderRate
        DiscountType.CUSTOM -> customDiscountRate
    }

    val rawSubtotal: Money = items.fold(Money.zero()) { acc, item -> acc + item.preTaxSubtotal(config) }

    // The discount applies to the whole subtotal, taxable and non-taxable lines alike.
    val discountAmount: Money = rawSubtotal * activeDiscountRate

    /** Subtotal of taxable items after discount. */
    val adjustedTaxableSubtotal: Money = items
        .filter { it.isTaxable }
        .fold(Money.zero()) { acc, item -> acc + item.preTaxSubtotal(config) } * (1.0 - activeDiscountRate)

    // Tax applies only to taxable lines after the discount. For example, 200.00 taxable plus
    // 100.00 non-taxable at a 0.1 discount gives 180.00 taxed, with a rawSubtotal of 300.00 and a
    // discountAmount of 30.00.
    val totalSalesTax: Money = adjustedTaxableSubtotal.calculateTax(config.salesTaxRate)

    // The discounted subtotal plus sales tax.
    val grandTotal: Money = (rawSubtotal - discountAmount) + totalSalesTax

    /** Sum of per-line item costs. */
    val totalItemCost: Money = items.fold(Money.zero()) { acc, item -> acc + item.totalCost }
}
