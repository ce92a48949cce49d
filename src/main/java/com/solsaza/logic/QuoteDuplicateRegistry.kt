/*
 * Produces a new draft Quote from an existing one. It keeps the line items and the payment
 * milestone plan, refreshes client details from the given client, and assigns the caller's id and
 * date. It clears all sent, approval, payment, refund, numbering and lock state. Items are
 * normalized one by one, and then the whole quote is normalized again.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.normalized
import com.solsaza.logic.billing.withClientProfileSnapshot
import com.solsaza.logic.model.Money
import kotlin.time.Clock

/** Creates a fresh draft shell copying line scope + billing template. */
object QuoteDuplicateRegistry {
    /**
     * newQuoteId and quoteDateIso are stored exactly as given; nothing here checks that the id is
     * unique or that the date is well formed.
     */
    fun duplicateAsNewDraft(
        source: Quote,
        client: BusinessClient,
        newQuoteId: String,
        quoteDateIso: String,
    ): Quote {
        // Milestones keep their terms but lose paidAt, so none of them appears settled on the
        // copy.
        val copiedMilestones = source.paymentMilestones.map { it.copy(paidAt = null) }
        // dateTimestamp comes from the clock at call time, not from quoteDateIso, so the two can
        // name different days.
        val nowMillis = Clock.System.now().toEpochMilliseconds()
        // The client snapshot is applied first, so the explicit fields below override it. Every
        // lifecycle timestamp, flag, payment record, document number and lock is reset before the
        // final normalized().
        return source
            .withClientProfileSnapshot(client)
            .copy(
                quoteId = newQuoteId,
                date = quoteDateIso,
                dateTimestamp = nowMillis,
                sentToCustomerAt = null,
                approvedAt = null,
                scheduledDate = null,
                declinedAt = null,
                jobCompletedAt = null,
                thankYouSentAt = null,
                invoiceSentAt = null,
                invoiceNumber = null,
                receiptNumber = null,
                paidAt = null,
                depositReceivedAt = null,
                refundedAt = null,
                receiptIssuedAt = null,
                receiptSentToCustomerAt = null,
                lastSentContentHash = null,
                invoiceLockedContentHash = null,
                lastSentAt = null,
                isApproved = false,
                isDeclined = false,
                isPaid = false,
                isRefunded = false,
                paymentLedger = emptyList(),
                refundLedger = emptyList(),
                amountReceived = Money.zero(),
                amountRefunded = Money.zero(),
                balanceDueBy = null,
                lastPaymentReceivedAt = null,
                items = source.items.map { it.normalized() },
                paymentMilestones = copiedMilestones,
                isLocked = false,
            ).normalized()
    }
}
