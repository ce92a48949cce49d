/*
 * Ranks quotes by adding three parts: a fixed base for the status, an urgency bonus from dates
 * within that status clamped to 0–12,499, and a money bonus of at most 2,000. Because the bonuses
 * total at most 14,499, a quote never outranks one whose base is a full 15,000 step higher. The
 * same status also picks the Today Hub section, and scheduled jobs appear only when an occurrence
 * falls on today.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Domain-aware priority engine (work queues + Today Hub).
 *
 * - [statusBasePriority]: fixed workflow spine (never crossed by [urgencyBonusWithinStatus]).
 * - Within a status tier: deadlines, movement, and money.
 */
object QuotePriorityEngine {

    /** One full status section apart. Bonuses stay below this gap so tiers never leapfrog. */
    private const val STATUS_TIER_STEP = 15_000

    /**
     * PARTIAL_PAID, INVOICE_SENT and COMPLETED sit around the 45,000 base with small offsets
     * rather than full steps. Their urgency bonus is 0, so only the money bonus orders quotes
     * inside them.
     */
    fun statusBasePriority(status: QuoteStatus): Int = when (status) {
        QuoteStatus.EXPIRED -> STATUS_TIER_STEP * 9
        QuoteStatus.SCHEDULED -> STATUS_TIER_STEP * 8
        QuoteStatus.APPROVED -> STATUS_TIER_STEP * 7
        QuoteStatus.SENT -> STATUS_TIER_STEP * 6
        QuoteStatus.LOCKED -> STATUS_TIER_STEP * 5
        QuoteStatus.DRAFT -> STATUS_TIER_STEP * 4
        QuoteStatus.PARTIAL_PAID -> (STATUS_TIER_STEP * 3) + 1_000
        QuoteStatus.INVOICE_SENT -> STATUS_TIER_STEP * 3
        QuoteStatus.COMPLETED -> (STATUS_TIER_STEP * 3) - 2_000
        QuoteStatus.DECLINED -> STATUS_TIER_STEP * 2
        QuoteStatus.PAID -> STATUS_TIER_STEP
        QuoteStatus.REFUNDED -> 0
    }

    fun quotePriorityScore(quote: Quote, todayKey: String): Int {
        // Live scores are never negative here, so archived quotes sort below all of them.
        if (quote.isArchived) return Int.MIN_VALUE / 4
        val status = QuoteStatusRegistry.getQuoteStatus(quote)
        val today = todayLocalDate(todayKey)
        val base = statusBasePriority(status)
        // The clamp is required because SENT can reach 21,000 (10,000 modified boost plus 11,000
        // age).
        val urgency = urgencyBonusWithinStatus(quote, status, today).coerceIn(0, 12_499)
        val money = moneyImpactBonus(quote)
        return base + urgency + money
    }

    /**
     * Today Hub section when [quote] should appear there, else `null`.
     */
    fun todayHubSectionForQuote(quote: Quote, todayKey: String): TodayHubSectionId? {
        if (quote.isArchived) return null
        return when (QuoteStatusRegistry.getQuoteStatus(quote)) {
            // A scheduled quote is listed only if it has a date, is not completed, is approved and
            // recurs on today. Any failed check returns null rather than falling through to
            // another section.
            QuoteStatus.SCHEDULED -> {
                val raw = quote.scheduledDate ?: return null
                if (quote.jobCompletedAt != null) return null
                if (!quote.isApproved) return null
                if (isScheduledOccurrenceToday(raw, quote.scheduleRecurrenceRule, todayKey)) {
                    TodayHubSectionId.JobsToday
                } else {
                    null
                }
            }
            QuoteStatus.APPROVED -> TodayHubSectionId.ApprovedSchedule
            QuoteStatus.SENT -> TodayHubSectionId.Waiting
            QuoteStatus.DRAFT -> TodayHubSectionId.Drafts
            else -> null
        }
    }

    /**
     * If normalizing the today key yields null, the raw key is passed on unchanged.
     */
    fun isScheduledOccurrenceToday(scheduledDateRaw: String, recurrenceRule: String?, todayKey: String): Boolean =
        ScheduleRecurrence.isOccurrenceOnDate(scheduledDateRaw, recurrenceRule, JobScheduleRules.normalizeScheduleDateKey(todayKey) ?: todayKey)

    private fun urgencyBonusWithinStatus(quote: Quote, status: QuoteStatus, today: LocalDate): Int {
        val profile = ProfileManager.profile
        return when (status) {
            QuoteStatus.SCHEDULED -> scheduledUrgencyBonus(quote, today)
            QuoteStatus.APPROVED -> {
                // Age runs from approval, else the last send, else the creation millis, else the
                // date string. For example, a quote approved 100 days ago scores 5,000 + 3,000 =
                // 8,000, and the 6,500 cap applies from day 217.
                val approvedAt = parseIsoDateOrNull(quote.approvedAt)
                    ?: parseIsoDateOrNull(quote.lastSentAt)
                    ?: localDateFromMillisOrNull(quote.dateTimestamp)
                    ?: parseIsoDateOrNull(quote.date)
                val ageDays = approvedAt?.daysUntil(today)?.coerceAtLeast(0) ?: 0
                5_000 + (ageDays * 30).coerceAtMost(6_500)
            }
            // EXPIRED reuses the SENT rules. With followUpDays of 7, a quote sent 10 days ago gets
            // 6,000 + 250 = 6,250, while one sent 5 days ago gets 50. A missing send date counts
            // as age 0.
            QuoteStatus.EXPIRED,
            QuoteStatus.SENT -> {
                val sentAt = parseIsoDateOrNull(quote.sentToCustomerAt)
                    ?: parseIsoDateOrNull(quote.lastSentAt)
                val ageDays = sentAt?.daysUntil(today)?.coerceAtLeast(0) ?: 0
                val modifiedBoost = if (quote.isModifiedSinceSent) 10_000 else 0
                val sentAgeBonus = if (ageDays >= profile.followUpDays) {
                    6_000 + (ageDays * 25).coerceAtMost(5_000)
                } else {
                    ageDays * 10
                }
                modifiedBoost + sentAgeBonus
            }
            QuoteStatus.DRAFT -> {
                val createdAt = localDateFromMillisOrNull(quote.dateTimestamp)
                    ?: parseIsoDateOrNull(quote.date)
                val ageDays = createdAt?.daysUntil(today)?.coerceAtLeast(0) ?: 0
                // Past draftReminderDays, the bonus jumps from 8 per day to a floor of 8,000. For
                // example, a 30-day draft scores 8,000 + 600 = 8,600, with a ceiling of 12,000.
                if (ageDays >= profile.draftReminderDays) {
                    8_000 + (ageDays * 20).coerceAtMost(4_000)
                } else {
                    ageDays * 8
                }
            }
            QuoteStatus.LOCKED -> {
                val issuedAt = localDateFromMillisOrNull(quote.dateTimestamp)
                    ?: parseIsoDateOrNull(quote.date)
                val ageDays = issuedAt?.daysUntil(today)?.coerceAtLeast(0) ?: 0
                // Adds 15 per day of age to 4,000, reaching the 10,000 ceiling at 400 days.
                4_000 + (ageDays * 15).coerceAtMost(6_000)
            }
            QuoteStatus.PARTIAL_PAID,
            QuoteStatus.INVOICE_SENT,
            QuoteStatus.COMPLETED,
            QuoteStatus.DECLINED,
            QuoteStatus.PAID,
            QuoteStatus.REFUNDED -> 0
        }
    }

    /** Scheduled job urgency: today = execution focus; past = rescue; future = calendar review. */
    private fun scheduledUrgencyBonus(quote: Quote, today: LocalDate): Int {
        val jobDay = parseIsoDateOrNull(quote.scheduledDate) ?: return 2_000
        val tz = TimeZone.currentSystemDefault()
        // An explicit positive start wins; otherwise local midnight of the job day is used. For
        // today that midnight is already past, so an untimed same-day job gets the top start
        // bonus.
        val startEpoch = when {
            quote.scheduledStartEpochMillis != null && quote.scheduledStartEpochMillis > 0 ->
                quote.scheduledStartEpochMillis
            else ->
                jobDay.atTime(0, 0).toInstant(tz).toEpochMilliseconds()
        }
        return when {
            // Every same-day job scores at least 11,500, which is above any overdue job (at most
            // 7,800) or future job (at most 4,912 for tomorrow).
            // The start-time bonus (1,500 to 8,065) is scaled into 11,500 to 12,437 so it stays
            // under the clamp and sooner starts keep ranking higher.
            jobDay == today -> 11_500 + (startTimeUrgencyBonus(startEpoch) - 1_500) / 7
            // Adds 40 per overdue day for up to 120 days; for example, 10 days late scores 3,400.
            jobDay < today -> {
                val overdueDays = jobDay.daysUntil(today).coerceAtMost(120)
                3_000 + (overdueDays * 40)
            }
            else -> {
                // Keep upcoming work ranked below current-day work so Today stays on top.
                val horizonDays = today.daysUntil(jobDay).coerceAtMost(365)
                (2_000 + ((365 - horizonDays) * 8)).coerceAtLeast(0)
            }
        }.coerceIn(0, 12_499)
    }

    /** Same-day scheduling: sooner start ranks higher. */
    private fun startTimeUrgencyBonus(startMs: Long): Int {
        val now = Clock.System.now().toEpochMilliseconds()
        // Minutes are truncated toward zero, so a start less than a minute away counts as 0 and
        // gets 8,000.
        val minutesUntil = ((startMs - now) / 60_000L).toInt()
        return when {
            minutesUntil <= 0 -> 8_000
            // For example, 30 minutes away gives 6,000 + 1,050 = 7,050, and 1 minute away gives
            // 8,065. At 61 minutes the next band gives 4,000 + 716 = 4,716.
            minutesUntil <= 60 -> 6_000 + ((60 - minutesUntil) * 35)
            minutesUntil <= 240 -> 4_000 + ((240 - minutesUntil) * 4)
            else -> 1_500
        }
    }

    /** Tiny tie-breaker capped so cash is sorted **inside** the status tier. */
    private fun moneyImpactBonus(quote: Quote): Int =
        (quote.grandTotal.cents / 100L).toInt().coerceIn(0, 2_000)

    /**
     * If the key does not parse, falls back to the hub's today key and then to the system clock's
     * local date.
     */
    private fun todayLocalDate(todayKey: String): LocalDate =
        parseIsoDateOrNull(todayKey)
            ?: parseIsoDateOrNull(OverviewHubEngine.todayDateKey())
            ?: Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    /**
     * Accepts trimmed ISO yyyy-MM-dd text only. Blank or malformed input returns null instead of
     * throwing, so callers can chain fallbacks.
     */
    private fun parseIsoDateOrNull(raw: String?): LocalDate? {
        val t = raw?.trim().orEmpty()
        if (t.isEmpty()) return null
        return runCatching { LocalDate.parse(t) }.getOrNull()
    }

    /**
     * Zero or negative millis are treated as absent, which lets callers fall back to the date
     * string.
     */
    private fun localDateFromMillisOrNull(millis: Long): LocalDate? {
        if (millis <= 0L) return null
        val tz = TimeZone.currentSystemDefault()
        return Instant.fromEpochMilliseconds(millis).toLocalDateTime(tz).date
    }

    enum class TodayHubSectionId {
        CollectPayment,
        MilestoneDue,
        JobsToday,
        ApprovedSchedule,
        Waiting,
        Drafts,
    }
}
