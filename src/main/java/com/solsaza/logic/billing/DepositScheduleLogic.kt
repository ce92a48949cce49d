/*
 * Derives a job's payment schedule from a Quote: its explicit milestones or, when only a deposit
 * percentage is set, a made-up deposit-plus-balance pair. documentDepositLines and
 * depositOutstanding build on effectiveMilestones, treat the first milestone as the deposit, and
 * check it against depositReceivedAt or amountReceived. The draft-row helpers work on editable
 * text rows: one totals valid rows against the grand total, one rescales unpaid rows, and one
 * turns valid rows into PaymentMilestone values. Row amounts stay as text and are parsed with
 * Money.parseFromInput at each use.
 */
package com.solsaza.logic.billing

import com.solsaza.logic.model.Money
import kotlin.math.abs
import kotlin.math.round
import kotlin.math.roundToLong

/**
 * Deposit + milestone schedule derivation for quotes, invoices, and print documents.
 */
object DepositScheduleLogic {

    /**
     * True when the job uses an upfront payment schedule: a deposit % and/or explicit milestones.
     */
    fun hasUpfrontPaymentSplit(quote: Quote): Boolean =
        quote.downPaymentPercentage > 0.0 || quote.paymentMilestones.isNotEmpty()

    /**
     * True when the job uses a deposit + balance (or milestone) payment schedule (see hasUpfrontPaymentSplit).
     */
    fun hasDepositSchedule(quote: Quote): Boolean = hasUpfrontPaymentSplit(quote)

    /**
     * True only for explicit milestones; a deposit percentage alone does not count, unlike
     * hasUpfrontPaymentSplit.
     */
    fun hasExplicitMilestoneSchedule(quote: Quote): Boolean =
        quote.paymentMilestones.isNotEmpty()

    /** Milestones to render on quote / invoice documents (handles legacy percent-only docs). */
    fun effectiveMilestones(quote: Quote): List<PaymentMilestone> {
        if (quote.paymentMilestones.isNotEmpty()) return quote.paymentMilestones
        // With no milestones and a zero or negative percentage there is no schedule; otherwise the
        // stored deposit amount and remaining balance are reused, not recomputed from the
        // percentage.
        if (quote.downPaymentPercentage <= 0) return emptyList()
        return listOf(
            PaymentMilestone(
                id = "deposit",
                label = "Deposit (${roundPct(quote.downPaymentPercentage)}%)",
                amount = quote.downPaymentAmount,
                dueRule = MilestoneDueRule.ON_APPROVAL,
            ),
            PaymentMilestone(
                id = "balance",
                label = "Balance due",
                amount = quote.remainingBalance,
                dueRule = MilestoneDueRule.ON_COMPLETION,
            ),
        )
    }

    /**
     * Rendered schedule lines plus the amount a document should show as due now.
     */
    data class DocumentDepositLines(
        val scheduleLines: List<String>,
        val amountDueNow: Money,
    )

    /** Due-date strings and the amount due now for invoices and print docs. */
    fun documentDepositLines(
        quote: Quote,
        formatMoney: (Money) -> String,
    ): DocumentDepositLines {
        if (!hasUpfrontPaymentSplit(quote)) {
            // Without a schedule the whole grand total is due until any payment arrives, after
            // which only the outstanding receivable is shown.
            val dueNow = if (quote.amountReceived.cents > 0) quote.outstandingReceivable else quote.grandTotal
            return DocumentDepositLines(emptyList(), dueNow)
        }
        val milestones = effectiveMilestones(quote)
        if (milestones.isEmpty()) {
            return DocumentDepositLines(emptyList(), quote.grandTotal)
        }
        val scheduleLines = milestones.mapIndexed { idx, milestone ->
            MilestoneDueTiming.documentLine(milestone, quote, idx, milestones.size, formatMoney)
        }
        val deposit = milestones.firstOrNull()
        /**
         * The deposit counts as paid once a receipt date is set or total received reaches the
         * first milestone's amount; e.g. a deposit of 300.00 with 300.00 received makes the
         * outstanding receivable the amount due now.
         */
        val depositPaid = quote.depositReceivedAt != null ||
            quote.amountReceived.cents >= (deposit?.amount?.cents ?: 0L)
        val dueNow = if (!depositPaid && deposit != null) {
            deposit.amount
        } else {
            quote.outstandingReceivable
        }
        return DocumentDepositLines(scheduleLines, dueNow)
    }

    /** Sum of valid milestone rows (label non-blank, amount parsed non-zero). */
    fun checkMilestoneDraftRows(
        rows: List<MilestoneDraftRow>,
        grandTotal: Money,
    ): MilestoneScheduleCheck {
        // Rows with a blank label or an amount that parses to zero are dropped, so hasValidRows is
        // false when nothing usable was entered.
        val valid = rows.filter { it.label.isNotBlank() && !Money.parseFromInput(it.amountText).isZero() }
        val scheduledSum = valid.fold(Money.zero()) { acc, row ->
            acc + Money.parseFromInput(row.amountText)
        }
        return MilestoneScheduleCheck(
            scheduledSum = scheduledSum,
            grandTotal = grandTotal,
            hasValidRows = valid.isNotEmpty(),
        )
    }

    /**
     * Scales unpaid milestone rows so their sum equals [grandTotal] minus paid milestones.
     * No-op when there are no rows, grand total is zero, or nothing is unpaid.
     */
    fun rebalanceDraftRowsToTotal(
        rows: List<MilestoneDraftRow>,
        grandTotal: Money,
    ): List<MilestoneDraftRow> {
        if (rows.isEmpty() || grandTotal.isZero()) return rows
        val unpaid = rows.filter { !it.isPaid }
        if (unpaid.isEmpty()) return rows
        val paidSum = rows.filter { it.isPaid }.fold(Money.zero()) { acc, row ->
            acc + Money.parseFromInput(row.amountText)
        }
        // Paid rows stay fixed; only the remainder is spread across unpaid rows.
        val targetUnpaid = grandTotal - paidSum
        if (targetUnpaid.cents <= 0) return rows
        val unpaidSum = unpaid.fold(Money.zero()) { acc, row ->
            acc + Money.parseFromInput(row.amountText)
        }
        if (unpaidSum.isZero()) return rows
        // Every unpaid row gets the same factor, which keeps their proportions; e.g. total 1000
        // with 200 paid and unpaid rows 300 and 100 gives scale 2.0, so they become 600 and 200.
        val scale = targetUnpaid.amountAsDouble / unpaidSum.amountAsDouble
        return rows.map { row ->
            if (row.isPaid) {
                row
            } else {
                val scaled = Money.parseFromInput(row.amountText).amountAsDouble * scale
                row.copy(amountText = Money.formatForInput(Money.fromDouble(scaled)))
            }
        }
    }

    /** Milestones from the valid draft rows (label non-blank, amount parsed non-zero). */
    fun milestonesFromDraftRows(
        rows: List<MilestoneDraftRow>,
        @Suppress("UNUSED_PARAMETER") grandTotal: Money,
    ): List<PaymentMilestone> =
        rows
            .filter { it.label.isNotBlank() && !Money.parseFromInput(it.amountText).isZero() }
            .map { row ->
                PaymentMilestone(
                    id = row.id,
                    label = row.label.trim(),
                    amount = Money.parseFromInput(row.amountText),
                    paidAt = row.paidAt,
                    dueRule = row.dueRule,
                    dueDate = row.dueDateText.trim().takeIf { it.isNotBlank() },
                )
            }

    data class MilestoneScheduleCheck(
        val scheduledSum: Money,
        val grandTotal: Money,
        val hasValidRows: Boolean,
    ) {
        /**
         * A mismatch is flagged only when valid rows exist and the sum is more than one cent off
         * the grand total; a one-cent gap passes.
         */
        val mismatchesTotal: Boolean
            get() = hasValidRows && abs(scheduledSum.cents - grandTotal.cents) > MILESTONE_SUM_TOLERANCE_CENTS
    }

    /** Deposit portion still owed on the schedule (first milestone, or legacy percent split). */
    fun depositOutstanding(quote: Quote): Money {
        val deposit = effectiveMilestones(quote).firstOrNull()?.amount ?: Money.zero()
        // A recorded deposit date clears the deposit whatever the amount received.
        if (quote.depositReceivedAt != null) return Money.zero()
        val received = quote.amountReceived
        // Otherwise the shortfall is the deposit minus everything received; e.g. a deposit of 300
        // with 120 received leaves 180.
        return if (received.cents >= deposit.cents) Money.zero() else deposit - received
    }

    /** Outstanding after deposit — same as [Quote.outstandingReceivable]. */
    fun balanceOutstanding(quote: Quote): Money = quote.outstandingReceivable

    /**
     * Seed a 3-milestone schedule (deposit, progress, final).
     * Deposit uses invoice deposit % when present, else 30%.
     */
    fun defaultThreeMilestoneSchedule(quote: Quote): List<PaymentMilestone> {
        val total = quote.grandTotal
        if (total.isZero()) return emptyList()
        // The percentage is clamped to 5–90%, so 2% becomes 5% and 95% becomes 90%; e.g. a total
        // of 1000 at the 30% default gives deposit 300, progress 350 and final 350.
        val depositPct = when {
            quote.downPaymentPercentage > 0 -> quote.downPaymentPercentage / 100.0
            else -> 0.30
        }.coerceIn(0.05, 0.90)
        val deposit = total.times(depositPct)
        val remaining = total - deposit
        val progress = remaining.times(0.5)
        // Final is found by subtraction, so deposit, progress and final add back exactly to the
        // total.
        val finalAmt = remaining - progress
        return listOf(
            PaymentMilestone(
                id = "deposit",
                label = "Deposit",
                amount = deposit,
                dueRule = MilestoneDueRule.ON_APPROVAL,
            ),
            PaymentMilestone(
                id = "progress",
                label = "Progress payment",
                amount = progress,
                dueRule = MilestoneDueRule.ON_JOB_DATE,
            ),
            PaymentMilestone(
                id = "final",
                label = "Final payment",
                amount = finalAmt,
                dueRule = MilestoneDueRule.ON_COMPLETION,
            ),
        )
    }

    /**
     * Values within 0.01 of a whole number print with no decimals; others round to one decimal,
     * e.g. 33.333 prints 33.3, and 19.96 rounds to 200 tenths and prints 20.
     */
    private fun roundPct(value: Double): String =
        if (abs(value - value.roundToLong()) < 0.01) {
            value.roundToLong().toString()
        } else {
            val tenths = round(value * 10.0).toLong()
            if (tenths % 10 == 0L) "${tenths / 10}" else "${tenths / 10}.${tenths % 10}"
        }

    private const val MILESTONE_SUM_TOLERANCE_CENTS = 1L
}
