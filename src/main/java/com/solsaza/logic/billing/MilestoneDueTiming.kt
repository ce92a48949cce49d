/*
 * Works out when a quote's payment milestones fall due and renders that as text, a priority score
 * and an overdue flag. A milestone's rule is its stored dueRule or one inferred from its id and
 * position. The summary, score and overdue paths take the first open row from
 * MilestoneStatusRegistry, find its position among DepositScheduleLogic's effective milestones,
 * then resolve a concrete date from quote fields and payment terms. Blank or malformed dates
 * become null, not errors.
 */
package com.solsaza.logic.billing

import com.solsaza.logic.model.Money
import java.util.Locale
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

object MilestoneDueTiming {
    fun effectiveDueRule(milestone: PaymentMilestone, index: Int, milestoneCount: Int): MilestoneDueRule =
        milestone.dueRule ?: inferDueRule(milestone.id, index, milestoneCount)

    /**
     * Known ids match case-insensitively (so "Final" and "BALANCE" both mean ON_COMPLETION); any
     * other id falls back to its position.
     */
    fun inferDueRule(milestoneId: String, index: Int, milestoneCount: Int): MilestoneDueRule {
        return when (milestoneId.lowercase(Locale.ROOT)) {
            "deposit" -> MilestoneDueRule.ON_APPROVAL
            "progress" -> MilestoneDueRule.ON_JOB_DATE
            "balance", "final" -> MilestoneDueRule.ON_COMPLETION
            else -> when {
                // A lone milestone (index 0 of 1) skips this branch and lands on ON_COMPLETION
                // below.
                index == 0 && milestoneCount > 1 -> MilestoneDueRule.ON_APPROVAL
                index == milestoneCount - 1 -> MilestoneDueRule.ON_COMPLETION
                else -> MilestoneDueRule.ON_JOB_DATE
            }
        }
    }

    fun defaultDueRuleForNewRow(existingCount: Int): MilestoneDueRule = when {
        existingCount == 0 -> MilestoneDueRule.ON_APPROVAL
        else -> MilestoneDueRule.ON_COMPLETION
    }

    fun displayTiming(
        milestone: PaymentMilestone,
        quote: Quote,
        index: Int,
        milestoneCount: Int,
    ): String {
        return when (effectiveDueRule(milestone, index, milestoneCount)) {
            MilestoneDueRule.ON_APPROVAL -> "Due on approval"
            MilestoneDueRule.ON_JOB_DATE -> {
                quote.scheduledDate?.trim()?.takeIf { it.isNotBlank() }?.let { scheduled ->
                    "Due on job date (${formatFriendlyIso(scheduled)})"
                } ?: "Due on job date"
            }
            // Wording comes from the quote's payment terms, e.g. NET_30 gives "Due within 30
            // days".
            MilestoneDueRule.ON_COMPLETION -> "Due ${humanizePaymentTerms(quote.paymentTerms)}"
            MilestoneDueRule.CALENDAR_DATE -> {
                milestone.dueDate?.trim()?.takeIf { it.isNotBlank() }?.let { dueDate ->
                    "Due ${formatFriendlyIso(dueDate)}"
                } ?: "Due on date"
            }
        }
    }

    fun documentLine(
        milestone: PaymentMilestone,
        quote: Quote,
        index: Int,
        milestoneCount: Int,
        formatMoney: (Money) -> String,
    ): String {
        // A blank label falls back to "Payment"; amount formatting is left to the caller.
        val label = milestone.label.trim().ifBlank { "Payment" }
        val timing = displayTiming(milestone, quote, index, milestoneCount)
        return "$label: ${formatMoney(milestone.amount)} — $timing"
    }

    /**
     * Returns null when the quote has no effective milestones or none of them is open.
     */
    fun todayOpenMilestoneLine(quote: Quote): String? {
        val milestones = DepositScheduleLogic.effectiveMilestones(quote)
        if (milestones.isEmpty()) return null
        val nextOpen = MilestoneStatusRegistry.openMilestoneRows(quote).firstOrNull() ?: return null
        // An open row missing from the effective list gets index -1, coerced to 0 so it is treated
        // as the first milestone.
        val index = milestones.indexOfFirst { it.id == nextOpen.id }.coerceAtLeast(0)
        val timing = displayTiming(nextOpen, quote, index, milestones.size)
        val amount = Money.formatForInput(nextOpen.amount).ifEmpty { "0.00" }
        return "${nextOpen.label.trim()}: $$amount — $timing"
    }

    // Scores the next open milestone by how soon it is due, plus a small tie-break from the quote total.
    fun milestoneDuePriorityScore(quote: Quote, todayKey: String): Int {
        val milestones = DepositScheduleLogic.effectiveMilestones(quote)
        val nextOpen = MilestoneStatusRegistry.openMilestoneRows(quote).firstOrNull() ?: return 0
        val index = milestones.indexOfFirst { it.id == nextOpen.id }.coerceAtLeast(0)
        val rule = effectiveDueRule(nextOpen, index, milestones.size)
        // An unreadable today key yields a flat 1000, which stays below every band computed later
        // even with the full tie-break added.
        val today = parseIsoDateOrNull(todayKey) ?: return 1000
        val dueDate = resolveDueDate(nextOpen, quote, index, milestones.size, rule)

        // Without a date, fixed bands rank by how far the triggering event has progressed, e.g. a
        // completed job puts ON_COMPLETION at 9000.
        val recencyScore = if (dueDate == null) {
            when (rule) {
                MilestoneDueRule.ON_APPROVAL -> if (quote.isApproved || !quote.approvedAt.isNullOrBlank()) 7000 else 5000
                MilestoneDueRule.ON_JOB_DATE -> if (quote.scheduledDate.isNullOrBlank()) 3000 else 6000
                MilestoneDueRule.ON_COMPLETION -> if (quote.jobCompletedAt != null) 9000 else 4000
                MilestoneDueRule.CALENDAR_DATE -> 2000
            }
        } else {
            val days = today.daysUntil(dueDate)
            when {
                // Overdue adds 100 per day up to 3000: five days late gives 12500, thirty or more
                // days late gives 15000.
                days < 0 -> 12000 + (-days * 100).coerceAtMost(3000)
                days == 0 -> 10000
                // Due within a week scores 7800 down to 6600; beyond that it is 4000 minus the
                // days, floored at 2000.
                days <= 7 -> 8000 - (days * 200)
                else -> 4000 - days.coerceAtMost(2000)
            }
        }
        val totalCents = quote.grandTotal.cents
        // Adds one point per 100 cents of the grand total, clamped to 0..500; 25000 cents adds
        // 250.
        val valueTieBreak = (totalCents / 100).toInt().coerceIn(0, 500)
        return recencyScore + valueTieBreak
    }

    fun isOpenMilestoneOverdue(quote: Quote, todayKey: String): Boolean {
        val milestones = DepositScheduleLogic.effectiveMilestones(quote)
        val nextOpen = MilestoneStatusRegistry.openMilestoneRows(quote).firstOrNull() ?: return false
        val index = milestones.indexOfFirst { it.id == nextOpen.id }.coerceAtLeast(0)
        val rule = effectiveDueRule(nextOpen, index, milestones.size)
        val today = parseIsoDateOrNull(todayKey) ?: return false
        val dueDate = resolveDueDate(nextOpen, quote, index, milestones.size, rule) ?: return false
        // Strictly earlier than today; a milestone due today is not overdue.
        return dueDate < today
    }

    private fun resolveDueDate(
        milestone: PaymentMilestone,
        quote: Quote,
        index: Int,
        milestoneCount: Int,
        rule: MilestoneDueRule,
    ): LocalDate? = when (rule) {
        MilestoneDueRule.ON_APPROVAL -> parseIsoDateOrNull(quote.approvedAt)
        MilestoneDueRule.ON_JOB_DATE -> parseIsoDateOrNull(quote.scheduledDate)
        // Anchors on the completion date, else the scheduled date, else the quote date, then
        // shifts it by the payment terms.
        MilestoneDueRule.ON_COMPLETION -> {
            val job = parseIsoDateOrNull(quote.jobCompletedAt)
                ?: parseIsoDateOrNull(quote.scheduledDate)
                ?: parseIsoDateOrNull(quote.date)
            job?.let { paymentTermsDueDate(it, quote.paymentTerms) }
        }
        MilestoneDueRule.CALENDAR_DATE -> parseIsoDateOrNull(milestone.dueDate)
    }

    private fun paymentTermsDueDate(anchor: LocalDate, paymentTermsRaw: String): LocalDate? {
        val terms = paymentTermsRaw.uppercase(Locale.ROOT).trim()
        return when {
            terms == "DUE_ON_COMPLETION" || terms == "DUE_ON_RECEIPT" -> anchor
            terms.startsWith("NET_") -> {
                // A NET_ suffix that is not a number leaves the anchor unchanged; NET_30 adds 30
                // days.
                val days = terms.removePrefix("NET_").toIntOrNull() ?: return anchor
                // If the date arithmetic throws, the result is null and no due date is resolved.
                runCatching { anchor.plus(DatePeriod(days = days)) }.getOrNull()
            }
            else -> anchor
        }
    }

    /**
     * Unknown terms are lowercased with underscores turned to spaces, so NET_45 reads "net 45";
     * blank terms read "on completion".
     */
    private fun humanizePaymentTerms(raw: String): String = when (raw.uppercase(Locale.ROOT).trim()) {
        "NET_15" -> "within 15 days"
        "NET_30" -> "within 30 days"
        "DUE_ON_COMPLETION" -> "on completion"
        "DUE_ON_RECEIPT" -> "on receipt"
        else -> raw.takeIf { it.isNotBlank() }?.replace('_', ' ')?.lowercase(Locale.ROOT)?.trim() ?: "on completion"
    }

    private fun formatFriendlyIso(iso: String): String {
        val date = parseIsoDateOrNull(iso) ?: return iso
        return "${date.month.name.lowercase(Locale.ROOT).replaceFirstChar { ch -> ch.titlecase() }.take(3)} ${date.day}, ${date.year}"
    }

    /**
     * Trims first; null, blank or unparseable text gives null instead of throwing.
     */
    private fun parseIsoDateOrNull(raw: String?): LocalDate? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        return runCatching { LocalDate.parse(trimmed) }.getOrNull()
    }
}
