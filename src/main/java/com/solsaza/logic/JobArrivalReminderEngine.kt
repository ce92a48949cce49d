/*
 * Finds, for each approved scheduled job, the next occurrence whose reminder time is still ahead.
 * Archived clients are skipped, and so are archived, unapproved or completed quotes. For each
 * remaining quote, days are scanned from the later of today and the anchor date up to the horizon.
 * ScheduleRecurrence picks the occurrence days, a start time is set for each, and a trigger is
 * derived from it. The first trigger after now wins, and all plans are returned sorted by trigger
 * time.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Computes when to notify the operator before approved scheduled jobs.
 */
object JobArrivalReminderEngine {
    /**
     * The horizon is counted from today, not from the anchor date.
     */
    const val PLANNING_HORIZON_DAYS = 90

    data class ReminderPlan(
        val clientId: String,
        val clientDisplayName: String,
        val quoteId: String,
        val scheduledDateKey: String,
        val jobStartEpochMillis: Long,
        val triggerAtEpochMillis: Long,
    )

    fun upcomingReminders(
        clients: Iterable<BusinessClient>,
        profile: BusinessProfile = ProfileManager.profile,
        nowMillis: Long = Clock.System.now().toEpochMilliseconds(),
        zone: TimeZone = TimeZone.currentSystemDefault(),
    ): List<ReminderPlan> {
        /**
         * When all three lead-time settings are zero or negative, no reminder is configured, so
         * nothing is planned.
         */
        if (profile.jobReminderMinutes <= 0 && profile.alarmPrepMinutes <= 0 && profile.defaultTripMinutesEachWay <= 0) {
            return emptyList()
        }
        /**
         * Today is taken in the given zone, so near midnight it can differ from the UTC date.
         */
        val today = Instant.fromEpochMilliseconds(nowMillis).toLocalDateTime(zone).date
        val plans = mutableListOf<ReminderPlan>()

        clients.forEach { client ->
            if (client.isArchived) return@forEach
            client.quotes.forEach { quote ->
                if (quote.isArchived || !quote.isApproved || quote.jobCompletedAt != null) return@forEach
                val anchorDate = quote.scheduledDate?.trim().orEmpty()
                if (anchorDate.isEmpty()) return@forEach
                nextOccurrencePlan(
                    clientId = client.id,
                    clientDisplayName = client.displayName,
                    quote = quote,
                    profile = profile,
                    today = today,
                    nowMillis = nowMillis,
                    zone = zone,
                )?.let { plans.add(it) }
            }
        }

        /**
         * Sorted ascending so that the soonest trigger comes first.
         */
        return plans.sortedBy { it.triggerAtEpochMillis }
    }

    internal fun nextOccurrencePlan(
        clientId: String,
        clientDisplayName: String,
        quote: Quote,
        profile: BusinessProfile,
        today: LocalDate,
        nowMillis: Long,
        zone: TimeZone,
    ): ReminderPlan? {
        val anchorKey = quote.scheduledDate ?: return null
        // A key that cannot be normalized drops this quote.
        val normalizedAnchor = JobScheduleRules.normalizeScheduleDateKey(anchorKey) ?: return null
        // A future anchor starts the search on the anchor date. A past anchor starts it today.
        val searchStart = if (today < LocalDate.parse(normalizedAnchor)) LocalDate.parse(normalizedAnchor) else today
        val searchEnd = today.plus(PLANNING_HORIZON_DAYS, DateTimeUnit.DAY)

        var cursor = searchStart
        while (cursor <= searchEnd) {
            val occurrenceKey = cursor.toString()
            if (!ScheduleRecurrence.isOccurrenceOnDate(normalizedAnchor, quote.scheduleRecurrenceRule, occurrenceKey)) {
                cursor = cursor.plus(1, DateTimeUnit.DAY)
                continue
            }

            // If the start time cannot be built, the whole quote yields no plan instead of trying
            // later days.
            val jobStartEpochMillis = jobStartEpochMillisForDate(quote, occurrenceKey, profile, zone)
                ?: return null
            val triggerAt = reminderTriggerEpochMillis(jobStartEpochMillis, profile, zone)
            // An occurrence whose trigger has already passed is skipped, so a job later today
            // whose reminder time is gone moves on to its next occurrence.
            if (triggerAt > nowMillis) {
                return ReminderPlan(
                    clientId = clientId,
                    clientDisplayName = clientDisplayName,
                    quoteId = quote.quoteId,
                    scheduledDateKey = occurrenceKey,
                    jobStartEpochMillis = jobStartEpochMillis,
                    triggerAtEpochMillis = triggerAt,
                )
            }
            cursor = cursor.plus(1, DateTimeUnit.DAY)
        }

        return null
    }

    internal fun jobStartEpochMillisForDate(
        quote: Quote,
        dateKey: String,
        profile: BusinessProfile,
        zone: TimeZone,
    ): Long? {
        val date = runCatching { LocalDate.parse(dateKey) }.getOrNull() ?: return null
        // An explicit start keeps only its hour and minute in the zone, placed on the occurrence
        // date. Seconds are dropped.
        quote.scheduledStartEpochMillis?.let { startMillis ->
            val referenceTime = Instant.fromEpochMilliseconds(startMillis).toLocalDateTime(zone).time
            return date.atTime(referenceTime.hour, referenceTime.minute).toInstant(zone).toEpochMilliseconds()
        }
        // Otherwise the profile's work-day start is clamped to 0..1439 minutes. For example, 510
        // gives 8:30.
        val start = profile.workDayStartMinutesFromMidnight.coerceIn(0, 24 * 60 - 1)
        return date.atTime(start / 60, start % 60).toInstant(zone).toEpochMilliseconds()
    }

    internal fun reminderTriggerEpochMillis(
        jobStartEpochMillis: Long,
        profile: BusinessProfile,
        zone: TimeZone,
    ): Long {
        val smartReminder = JobScheduleRules.calculateSmartReminderTime(
            startTimeMillis = jobStartEpochMillis,
            tripMinutes = profile.defaultTripMinutesEachWay.coerceAtLeast(0),
            prepMinutes = profile.alarmPrepMinutes.coerceAtLeast(0),
            timeZone = zone,
        ).toEpochMilliseconds()
        // Negative lead settings count as zero. A job at 9:00 with a 30-minute reminder gives
        // 8:30.
        val fixedLeadTrigger = jobStartEpochMillis -
            profile.jobReminderMinutes.coerceAtLeast(0) * 60_000L
        // The earlier of the two times wins. If the smart time is 8:00 and the fixed time is 8:30,
        // the trigger is 8:00.
        return minOf(smartReminder, fixedLeadTrigger)
    }
}
