package com.solsaza.logic

import com.solsaza.logic.billing.PartialPaymentLogic
import com.solsaza.logic.billing.Quote
import com.solsaza.ui.QuoteStatusColors

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Centralized business rules for quotes.
 * Final authority for status, warnings, and lifecycle triggers.
 */
 object QuoteStatusRegistry {

    // --- PERF: CACHE DATE CALCULATIONS ---
    private val dateCacheLock = Any()
    /**
     * Guarded by dateCacheLock and written only inside updateDateCaches.
     */
    private var cachedTodayStr: String = ""
    private var cachedExpiryCutoffDate: LocalDate? = null
    private var lastCalculationTime: Long = 0

    private fun updateDateCaches() {
        synchronized(dateCacheLock) {
            val now = Clock.System.now().toEpochMilliseconds()
            // Refresh at most once per hour to avoid LocalDateTime allocation per call
            if (cachedExpiryCutoffDate == null || (now - lastCalculationTime) > 3_600_000L) {
                val zone = TimeZone.currentSystemDefault()
                val nowInstant = Clock.System.now()
                this.cachedTodayStr = nowInstant.toLocalDateTime(zone).date.toString()
                // Validity days are read live from the profile on each cache refresh.
                val validityDays = ProfileManager.profile.quoteValidityDays.coerceIn(1, 3650)
                // Local date of (now minus validity days). With 30 days, a quote sent 31 days ago
                // falls before the cutoff; one sent exactly 30 days ago does not.
                this.cachedExpiryCutoffDate = (nowInstant - (validityDays).toDuration(DurationUnit.DAYS)).toLocalDateTime(zone).date
                this.lastCalculationTime = now
            }
        }
    }

    /**
     * Safely parse an ISO-8601 date string, returning null on any failure.
     */
    private fun parseIsoDateOrNull(raw: String?): LocalDate? {
        // Null, empty and whitespace-only values all count as "no date". Callers then fall back to
        // the next source.
        if (raw.isNullOrBlank()) return null
        return try { LocalDate.parse(raw.trim()) } catch (_: Throwable) { null }
    }

    private fun localDateFromMillisOrNull(millis: Long): LocalDate? {
        // Zero or negative millis count as unset, so the caller falls back to the ISO date string.
        if (millis <= 0L) return null
        val zone = TimeZone.currentSystemDefault()
        return Instant.fromEpochMilliseconds(millis).toLocalDateTime(zone).date
    }

    /**
     * CALCULATES THE ACTUAL STATUS OF A QUOTE
     * Priority: Refunded -> Paid -> Declined -> Partial -> Invoiced -> Completed -> Scheduled -> Approved -> Sent -> Expired -> Draft -> Locked
     * NOTE: DRAFT and LOCKED are distinct — a locked quote is a pre-send record that has
     * NOT been sent to the customer yet. DRAFT means no lifecycle activity at all.
     */
    fun getQuoteStatus(quote: Quote): QuoteStatus {
        updateDateCaches() // Batch date math once per hour

        // Keeps a non-null local for the comparisons below.
        val expiryCutoff = cachedExpiryCutoffDate ?: return if (quote.isLocked) QuoteStatus.LOCKED else QuoteStatus.DRAFT

        // sentToCustomerAt wins. lastSentAt is used only when the first is missing or unparseable.
        val sentAnchorDate = parseIsoDateOrNull(quote.sentToCustomerAt) ?: parseIsoDateOrNull(quote.lastSentAt)

        // Approved quotes never expire, however old the send date.
        val isExpired = sentAnchorDate != null && !quote.isApproved && sentAnchorDate < expiryCutoff

        // PRIORITY CHECK 1-4: Financial Terminal States
        if (quote.isRefunded) return QuoteStatus.REFUNDED
        // Checked after REFUNDED, so a quote flagged both refunded and paid reports REFUNDED.
        if (quote.isPaid) return QuoteStatus.PAID
        if (quote.isDeclined) return QuoteStatus.DECLINED
        if (PartialPaymentLogic.isPartiallyPaid(quote)) return QuoteStatus.PARTIAL_PAID

        return when {
            // PRIORITY CHECK 5-9
            quote.invoiceSentAt != null -> QuoteStatus.INVOICE_SENT
            quote.jobCompletedAt != null -> QuoteStatus.COMPLETED
            quote.isApproved && quote.scheduledDate != null -> QuoteStatus.SCHEDULED
            quote.isApproved -> QuoteStatus.APPROVED
            sentAnchorDate != null -> if (isExpired) QuoteStatus.EXPIRED else QuoteStatus.SENT
            // DRAFT: unlocked, no lifecycle activity at all
            !quote.isLocked -> QuoteStatus.DRAFT
            // LOCKED quotes that expired without ever being sent to the customer
            else -> {
                // Epoch millis take precedence over the ISO date string.
                val createdDate = localDateFromMillisOrNull(quote.dateTimestamp) ?: parseIsoDateOrNull(quote.date)
                // A locked quote never sent expires on its creation date instead of a send date.
                if (createdDate != null && !quote.isApproved && createdDate < expiryCutoff) QuoteStatus.EXPIRED else QuoteStatus.LOCKED
            }
        }
    }

    /**
     * CENTRALIZED WARNING MESSAGES
     */
    fun getDeleteWarning(quote: Quote): String {
        val status = getQuoteStatus(quote)
        return when (status) {
            QuoteStatus.PAID, QuoteStatus.COMPLETED, QuoteStatus.REFUNDED ->
                "DANGER: This is a finalized financial record. Deleting it will permanently remove this income from your business reports."
            QuoteStatus.SCHEDULED ->
                "WARNING: This job is scheduled. Deleting the quote will NOT remove the event from your device calendar; you must delete it manually."
            QuoteStatus.INVOICE_SENT, QuoteStatus.PARTIAL_PAID ->
                "CAUTION: An invoice has already been sent. Deleting this quote will make it difficult to record the payment later."
            QuoteStatus.APPROVED ->
                "This quote was already approved. Deleting it will remove an active commitment."
            QuoteStatus.SENT ->
                "This quote has already been sent to the client."
            else ->
                "This estimate and all its data will be permanently removed."
        }
    }

    /** Quotes visible in the main Quotes list (excludes archived, hidden when DRAFT) */
    fun getVisibleQuotes(allQuotes: List<Quote>): List<Quote> =
        allQuotes.filter { !it.isArchived && getQuoteStatus(it) != QuoteStatus.DRAFT }

    /**
     * Returns true if the quote has been formally sent to the customer at least once.
     */
    fun hasBeenSentToCustomer(quote: Quote): Boolean {
        // Checks only for non-blank text, not a parseable date. A value that fails to parse still
        // counts here, though getQuoteStatus would ignore it.
        return !quote.sentToCustomerAt.isNullOrBlank() || !quote.lastSentAt.isNullOrBlank()
    }

    /**
     * Returns true if this quote is safe to delete without user warnings.
     * Declined quotes without payment, and SENT, DRAFT, LOCKED, EXPIRED or DECLINED quotes are deletable.
     * Blocks deletion of financial, scheduled, approved, or invoiced records.
     */
    fun isDeletable(quote: Quote): Boolean {
        // Runs before status is computed. A declined, unpaid quote is deletable even if refunded
        // or invoiced. Declined and paid falls through to PAID and is blocked.
        if (quote.isDeclined && !quote.isPaid) return true
        // No else branch, so adding a QuoteStatus value fails to compile here until it is
        // classified.
        return when (getQuoteStatus(quote)) {
            QuoteStatus.PAID, QuoteStatus.COMPLETED, QuoteStatus.REFUNDED,
            QuoteStatus.SCHEDULED, QuoteStatus.INVOICE_SENT,
            QuoteStatus.PARTIAL_PAID, QuoteStatus.APPROVED -> false
            QuoteStatus.SENT -> true
            QuoteStatus.DRAFT, QuoteStatus.LOCKED, QuoteStatus.EXPIRED, QuoteStatus.DECLINED -> true
        }
    }

    /**
     * True if the quote row is an audit-trail record: it has been sent to the customer,
     * or is past the unlocked DRAFT / LOCKED-but-unsent state (includes SENT, lost quotes, paid, etc.).
     */
    fun hasSentOrLaterLifecycleRecord(quote: Quote): Boolean {
        // Checked first so a quote with a non-blank but unparseable send timestamp still counts as
        // an audit record.
        if (hasBeenSentToCustomer(quote)) return true
        return when (getQuoteStatus(quote)) {
            QuoteStatus.DRAFT,
            QuoteStatus.LOCKED -> false
            else -> true
        }
    }

    /**
     * Paid or refunded quotes are eligible for archiving.
     */
    fun isEligibleForArchive(quote: Quote): Boolean {
        // Reads the flags directly rather than the computed status.
        return quote.isPaid || quote.isRefunded
    }

    fun getStatusColorHex(status: QuoteStatus): Long = QuoteStatusColors.argbHex(status)

    fun getRecommendedAction(quote: Quote): String? {
        val status = getQuoteStatus(quote)
        // Read once so every branch below sees the same profile.
        val profile = ProfileManager.profile
        // No repeated ProfileManager hits per status branch
        return when {
            status == QuoteStatus.COMPLETED -> "Send invoice or collect payment (Quote #${quote.quoteId})"
            status == QuoteStatus.SCHEDULED -> scheduledPrepMessage(quote)
            status == QuoteStatus.INVOICE_SENT -> "Record payment when received"
            status == QuoteStatus.PARTIAL_PAID -> "Collect remaining balance"
            status == QuoteStatus.APPROVED -> "Schedule the client's job"
            status == QuoteStatus.SENT -> {
                if (quote.isModifiedSinceSent) {
                    "Resend Updated Quote"
                } else {
                    val zone = TimeZone.currentSystemDefault()
                    val sentDate = parseIsoDateOrNull(quote.sentToCustomerAt) ?: parseIsoDateOrNull(quote.lastSentAt)
                    val now = Clock.System.now().toLocalDateTime(zone).date
                    // daysUntil counts whole calendar days in the local zone: sent yesterday gives
                    // 1.
                    if (sentDate != null && sentDate.daysUntil(now) >= profile.followUpDays) {
                        "Follow up (Sent ${sentDate.daysUntil(now)} days ago)"
                    } else {
                        "Waiting for approval"
                    }
                }
            }
            status == QuoteStatus.DRAFT -> {
                val zone = TimeZone.currentSystemDefault()
                val createdDate = localDateFromMillisOrNull(quote.dateTimestamp) ?: parseIsoDateOrNull(quote.date)
                val now = Clock.System.now().toLocalDateTime(zone).date
                if (createdDate != null && createdDate.daysUntil(now) >= profile.draftReminderDays) {
                    "Finish or delete estimate draft (${createdDate.daysUntil(now)} days old)"
                } else {
                    "Lock estimate draft to send"
                }
            }
            status == QuoteStatus.LOCKED -> "Send Quote to Client"
            status == QuoteStatus.EXPIRED -> "Follow up with Client"
            else -> null
        }
    }

    /** Prep reminder for scheduled jobs, counting down to the start (midnight) of the scheduled day. */
    private fun scheduledPrepMessage(quote: Quote): String {
        val raw = quote.scheduledDate ?: return "Prep for the job"
        // An unparseable scheduled date gets the generic message, not an exception.
        val job = runCatching { LocalDate.parse(raw) }.getOrNull() ?: return "Prep for the job"
        val zone = TimeZone.currentSystemDefault()
        // Start of the scheduled day in the device zone.
        val startMs = job.atTime(0, 0).toInstant(zone).toEpochMilliseconds()
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val durationMs = startMs - nowMs
        // Once the day has started, or is already past, no countdown is shown.
        if (durationMs <= 0L) return "Prep for the job"

        // Every unit rounds down. 90 minutes shows "1 hour"; 47 hours shows "1 day"; 30 seconds
        // gives 0 minutes, which is raised to "1 minute".
        val totalMinutes = durationMs / 60_000L
        return when {
            totalMinutes >= 24 * 60L -> {
                val days = (durationMs / 86_400_000L).coerceAtLeast(1L)
                "Prep for the job starting in $days ${if (days == 1L) "day" else "days"}"
            }
            totalMinutes >= 60L -> {
                val hours = (totalMinutes / 60L).coerceAtLeast(1L)
                "Prep for the job starting in $hours ${if (hours == 1L) "hour" else "hours"}"
            }
            else -> {
                val minutes = totalMinutes.coerceAtLeast(1L)
                "Prep for the job starting in $minutes ${if (minutes == 1L) "minute" else "minutes"}"
            }
        }
    }

}
