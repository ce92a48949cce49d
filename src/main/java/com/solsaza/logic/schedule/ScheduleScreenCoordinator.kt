/*
 * Makes the schedule screen's decisions: it toggles a day off in the saved profile, tests whether
 * a focused quote occurs today, picks the date the screen should open on, and chooses which quote
 * is selected. Date keys go through JobScheduleRules.normalizeScheduleDateKey and fall back to the
 * plain ISO string when normalization returns null. The result of focusQuoteScheduledForToday is
 * meant to be passed to autoOpenDateForQuoteFocus. Profile reads and writes go through
 * ProfileManager.
 */
package com.solsaza.logic.schedule

import com.solsaza.core.OpsDates
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.calendar.IndAppointment
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

object ScheduleScreenCoordinator {

    /**
     * Returns the new unavailable-date set, which is the same set that was just saved to the
     * profile.
     */
    fun toggleScheduleDayOff(day: LocalDate): Set<String> {
        val key =
            JobScheduleRules.normalizeScheduleDateKey(OpsDates.toIsoString(day))
                ?: OpsDates.toIsoString(day)
        val profile = ProfileManager.profile
        // Stored dates are normalized first, so a stored variant of the toggled day matches the
        // normalized key; the normalized set replaces the stored one on save.
        val next = JobScheduleRules.normalizedUnavailableDates(
            profile.scheduleUnavailableIsoDates
        ).toMutableSet()
        if (next.contains(key)) {
            next.remove(key)
        } else {
            next.add(key)
        }
        ProfileManager.saveProfile(profile.copy(scheduleUnavailableIsoDates = next))
        return next
    }

    /**
     * Returns false when there is no focus quote or it has no scheduled date; otherwise it checks
     * whether the quote's series, under its recurrence rule, has an occurrence on today's
     * normalized key.
     */
    fun focusQuoteScheduledForToday(focusQuote: Quote?, today: LocalDate): Boolean {
        val q = focusQuote ?: return false
        val sd = q.scheduledDate ?: return false
        val normToday =
            JobScheduleRules.normalizeScheduleDateKey(OpsDates.toIsoString(today))
                ?: OpsDates.toIsoString(today)
        return ScheduleRecurrence.isOccurrenceOnDate(sd, q.scheduleRecurrenceRule, normToday)
    }

    fun autoOpenDateForQuoteFocus(
        today: LocalDate,
        focusQuoteScheduledForToday: Boolean,
        focusQuote: Quote?,
        schedulingWorkDays: Set<Int>,
        calendarRegistry: CalendarRegistry,
        deviceAppointments: List<IndAppointment>,
        unavailableIsoDates: Set<String>
    ): LocalDate {
        if (focusQuoteScheduledForToday) {
            val normalized =
                focusQuote?.scheduledDate?.let { JobScheduleRules.normalizeScheduleDateKey(it) }
            // This falls back to today when the scheduled date is missing, cannot be parsed, or is
            // an earlier series start date.
            return normalized?.let { OpsDates.parseIsoOrNull(it) }?.coerceAtLeast(today) ?: today
        }
        // When the focus quote is not on today, the method opens on the first suggested booking
        // day, starting from the first work day found by firstAnchorWorkDay.
        val profile = ProfileManager.profile
        // The profile values are clamped: a job duration of 0 becomes 1 and 2000 becomes 1440; a
        // trip time of -5 becomes 0 and 600 becomes 480.
        val jobMin = profile.defaultJobDurationMinutes.coerceIn(1, 1440)
        val tripMin = profile.defaultTripMinutesEachWay.coerceIn(0, 480)
        val kxAnchor = ScheduleSuggestionEngine.firstAnchorWorkDay(today, schedulingWorkDays)
        val suggestions = ScheduleSuggestionEngine.generateSuggestions(
            anchorDate = kxAnchor,
            workDays = schedulingWorkDays,
            registry = calendarRegistry,
            profile = profile,
            jobDurationMinutes = jobMin,
            tripMinutesEachWay = tripMin,
            deviceAppointments = deviceAppointments,
            unavailableIsoDates = unavailableIsoDates,
            schedulingTasks = ScheduleBookingController.bookedJobTasks(kxAnchor.plus(DatePeriod(days = 90)))
        )
        // The method falls back to the anchor when there are no suggestions or the first
        // suggestion's day string does not parse.
        suggestions.firstOrNull()?.dayDateString?.let { day ->
            OpsDates.parseIsoOrNull(day)?.let { return it }
        }
        return kxAnchor
    }

    fun resolveSelectedScheduleQuoteId(
        client: BusinessClient?,
        focusQuoteId: String?,
        currentSelection: String?
    ): String? {
        val c = client ?: return null
        // Only approved quotes that have a non-blank scheduled date can be selected.
        val eligible = c.quotes.filter { it.isApproved && !it.scheduledDate.isNullOrBlank() }
        if (focusQuoteId != null && eligible.any { it.quoteId == focusQuoteId }) {
            return focusQuoteId
        }
        if (currentSelection != null && eligible.any { it.quoteId == currentSelection }) {
            return currentSelection
        }
        // Both branches give the first eligible quote's id, or null when no quote is eligible.
        return if (eligible.size == 1) eligible.first().quoteId else eligible.firstOrNull()?.quoteId
    }
}
