package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.normalized
import com.solsaza.logic.billing.withClientProfileSnapshot
import com.solsaza.logic.model.Money
import kotlin.time.Clock

/** Creates a fresh draft shell copying line scope + billing template. */
object QuoteDuplicateRegistry {
    fun duplicateAsNewDraft(
        source: Quote,
        client: BusinessClient,
        newQuoteId: String,
        quoteDateIso: String,
    ): Quote {
        // Milestones are kept, but their paid marks are cleared so the copy starts unpaid.
        val copiedMilestones = source.paymentMilestones.map { it.copy(paidAt = null) }
        val nowMillis = Clock.System.now().toEpochMilliseconds()
        // The client snapshot is applied first, so the explicit fields below override it. Every
        // lifecycle timestamp, flag, acceptance token and hash, reference and lock is reset, and
        // grandTotal restarts at zero before the final normalized().
        return source
            .withClientProfileSnapshot(client)
            .copy(
                id = newQuoteId,
                quoteDate = quoteDateIso,
                updatedAt = nowMillis,
                lockedAt = null,
                sentAt = null,
                approvedAt = null,
                scheduledServiceDate = null,
                declinedAt = null,
                completedAt = null,
                invoiceSentAt = null,
                paidAt = null,
                depositPaidAt = null,
                refundedAt = null,
                isModifiedSinceSent = false,
                isSent = false,
                isApproved = false,
                isDeclined = false,
                isRefunded = false,
                legalClausesSnapshot = null,
                cancellationSurchargeApplied = null,
                refundHeldWithForCode = null,
                balancePaidAt = null,
                publicAcceptanceToken = null,
                publicAcceptedAt = null,
                publicAcceptanceSnapshotHash = null,
                items = source.items.map { it.normalized() },
                paymentMilestones = copiedMilestones,
                isLocked = false,
                reference = null,
                grandTotal = Money.zero(),
            ).normalized()
    }
}
