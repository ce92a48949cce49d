/*
 * Derives where a quote stands in its deposit-and-milestone pipeline and records deposit or
 * milestone payments. Both recorders first post money through
 * PartialPaymentLogic.recordPartialPayment, then stamp paidAt on the matching milestone row. Rows
 * come from the quote's stored list when it has one, and otherwise from
 * DepositScheduleLogic.effectiveMilestones.
 */
package com.solsaza.logic.billing

import com.solsaza.logic.financial.PaymentMethod
import com.solsaza.logic.model.Money

object MilestoneStatusRegistry {

    /**
     * Order matters: a paid flag wins, then an absent or empty schedule gives NONE, and only then
     * is the first milestone treated as the deposit.
     */
    fun currentStatus(quote: Quote): MilestonePipelineStatus {
        if (quote.isPaid) return MilestonePipelineStatus.PAID
        if (!DepositScheduleLogic.hasDepositSchedule(quote)) return MilestonePipelineStatus.NONE

        val milestones = DepositScheduleLogic.effectiveMilestones(quote)
        if (milestones.isEmpty()) return MilestonePipelineStatus.NONE

        val deposit = milestones.first()
        // Any one of these settles the deposit; e.g. a 500-cent deposit with 500 cents received
        // counts as settled even with no dates set.
        val depositSettled = deposit.paidAt != null || quote.depositReceivedAt != null ||
            quote.amountReceived.cents >= deposit.amount.cents
        if (!depositSettled) return MilestonePipelineStatus.DEPOSIT_REQUESTED

        if (quote.outstandingReceivable.isZero()) return MilestonePipelineStatus.PAID

        // With money still owed, an invoice or a completed job turns DEPOSIT_PAID into
        // BALANCE_DUE.
        return if (quote.invoiceSentAt != null || quote.jobCompletedAt != null) {
            MilestonePipelineStatus.BALANCE_DUE
        } else {
            MilestonePipelineStatus.DEPOSIT_PAID
        }
    }

    // A milestone is open while unmarked and not yet covered by the amount received so far.
    fun openMilestoneRows(quote: Quote): List<PaymentMilestone> {
        val milestones = DepositScheduleLogic.effectiveMilestones(quote)
        if (milestones.isEmpty()) return emptyList()
        // Only marked earlier rows count toward the threshold. With a 500 deposit marked, rows of
        // 300 and 200 unmarked, and 650 received, the thresholds are 800 and 700, so both rows
        // stay open.
        return milestones.filter { milestone ->
            milestone.paidAt == null &&
                quote.amountReceived.cents < cumulativePaidThrough(milestones, milestone).cents + milestone.amount.cents
        }
    }

    fun recordDepositReceived(
        quote: Quote,
        paidAtIso: String,
    ): Quote {
        val deposit = DepositScheduleLogic.effectiveMilestones(quote).firstOrNull()
        // Falls back to the quote's down payment when there is no milestone, and to the payment
        // date when balanceDueBy is blank.
        val depositAmount = deposit?.amount ?: quote.downPaymentAmount
        val dueByIso = quote.balanceDueBy?.trim()?.takeIf { it.isNotEmpty() } ?: paidAtIso

        var updated = quote
        // Posts only once: a quote that already has a deposit date, or has a zero deposit, is
        // re-stamped but not charged again.
        if (quote.depositReceivedAt.isNullOrBlank() && depositAmount.cents > 0L) {
            updated = PartialPaymentLogic.recordPartialPayment(
                quote = updated,
                paymentAmount = depositAmount,
                balanceDueByIso = dueByIso,
                recordedAtIso = paidAtIso,
                method = PaymentMethod.NONE,
            )
        }

        return updated.copy(
            depositReceivedAt = paidAtIso,
            paymentMilestones = markMilestonePaid(updated, "deposit", paidAtIso),
        )
    }

    fun recordMilestonePaid(
        quote: Quote,
        milestoneId: String,
        paidAtIso: String,
        amount: Money,
    ): Quote {
        val dueByIso = quote.balanceDueBy?.trim()?.takeIf { it.isNotEmpty() } ?: paidAtIso
        var updated = quote
        // Unlike the deposit path, a positive amount is posted on every call, even for a milestone
        // that is already marked.
        if (amount.cents > 0L) {
            updated = PartialPaymentLogic.recordPartialPayment(
                quote = updated,
                paymentAmount = amount,
                balanceDueByIso = dueByIso,
                recordedAtIso = paidAtIso,
                method = PaymentMethod.NONE,
            )
        }

        // Quotes without stored milestones fall back to the effective schedule.
        val milestones = updated.paymentMilestones.map { milestone ->
            if (milestone.id == milestoneId) milestone.copy(paidAt = paidAtIso) else milestone
        }.ifEmpty { markMilestonePaid(updated, milestoneId, paidAtIso) }

        return updated.copy(
            depositReceivedAt = updated.depositReceivedAt ?: if (milestoneId == "deposit") {
                paidAtIso
            } else {
                null
            },
            paymentMilestones = milestones,
        )
    }

    /**
     * Stamps only the row whose id matches; an unknown id returns the rows unchanged.
     */
    private fun markMilestonePaid(quote: Quote, milestoneId: String, paidAtIso: String): List<PaymentMilestone> =
        DepositScheduleLogic.effectiveMilestones(quote).let { milestones ->
            if (quote.paymentMilestones.isEmpty()) {
                milestones.map { milestone ->
                    if (milestone.id == milestoneId) milestone.copy(paidAt = paidAtIso) else milestone
                }
            } else {
                quote.paymentMilestones.map { milestone ->
                    if (milestone.id == milestoneId) milestone.copy(paidAt = paidAtIso) else milestone
                }
            }
        }

    // Sum of paid milestones that come before the target in schedule order.
    private fun cumulativePaidThrough(
        milestones: List<PaymentMilestone>,
        target: PaymentMilestone,
    ): Money {
        var sum = Money.zero()
        milestones.forEach { milestone ->
            if (milestone.id == target.id) return sum
            if (milestone.paidAt != null) {
                sum = sum.plus(milestone.amount)
            }
        }
        return sum
    }
}
