/*
 * Decides which dates count as job-muted: at least one approved quote job falls on the date, and
 * every such job has a completion time set. The month scan builds one quote-by-id map, then for
 * each day forms a yyyy-MM-dd key, fetches that day's app appointments from the registry, and runs
 * the shared private check. The public single-date overload rebuilds the map on each call and
 * takes its appointments from the caller.
 */
package com.solsaza.logic.calendar

import com.solsaza.logic.Appointment
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.logic.billing.Quote

/**
 * Shared rules for job-muted dates: at least one approved job on that date, and every one of them batch-completed.
 */
object ScheduleJobMutedIndex {

    /**
     * Dates in [monthYear]/[monthNumber] where an approved quote on-site day exists and every
     * same-day approved quote and every app bound appointment found by this scanner for that date is batch-complete.
     */
    fun mutedDateKeysForMonth(
        monthYear: Int,
        monthNumber: Int,
        daysInMonth: Int,
        clients: List<BusinessClient>,
        calendarRegistry: CalendarRegistry,
        filterManagedOnly: Boolean
    ): Set<String> {
        // Built once so that every day of the month reuses the same map.
        val quotesById = quoteLookup(clients)
        val out = mutableSetOf<String>()
        // A daysInMonth of zero or less yields an empty set.
        for (day in 1..daysInMonth) {
            val dateKey = isoDateKey(monthYear, monthNumber, day)
            val appointments = appointmentsForDate(calendarRegistry, dateKey, filterManagedOnly)
            if (isJobMutedForDate(dateKey, clients, quotesById, appointments)) {
                out.add(dateKey)
            }
        }
        return out
    }

    /**
     * Single-date check aligned with [mutedDateKeysForMonth] when the same
     * appointment-derived muted rule is wanted.
     */
    fun isJobMutedForDate(
        dateKey: String,
        clients: List<BusinessClient>,
        appointmentsForJobCompletion: List<Appointment>
    ): Boolean {
        return isJobMutedForDate(dateKey, clients, quoteLookup(clients), appointmentsForJobCompletion)
    }

    private fun isJobMutedForDate(
        dateKey: String,
        clients: List<BusinessClient>,
        quotesById: Map<String, Quote>,
        appointmentsForJobCompletion: List<Appointment>
    ): Boolean {
        var foundQuoteJob = false
        var anyWithoutBatchCompletion = false

        for (client in clients) {
            for (quote in client.quotes) {
                // A quote counts only if it has a scheduled date that normalizes, is approved, and
                // has an occurrence of its recurrence on dateKey.
                val rawSd = quote.scheduledDate ?: continue
                if (!quote.isApproved) continue
                if (JobScheduleRules.normalizeScheduleDateKey(rawSd) == null) continue
                if (!ScheduleRecurrence.isOccurrenceOnDate(rawSd, quote.scheduleRecurrenceRule, dateKey)) continue
                foundQuoteJob = true
                if (quote.jobCompletedAt == null) anyWithoutBatchCompletion = true
            }
        }

        // Appointments not from the app or without a quote id are ignored, and a quote id missing
        // from the map keeps the date unmuted.
        for (apt in appointmentsForJobCompletion) {
            if (!apt.isFromApp) continue
            val qid = apt.quoteId ?: continue
            val quote = quotesById[qid]
            if (quote == null) {
                anyWithoutBatchCompletion = true
                continue
            }
            if (quote.jobCompletedAt == null) anyWithoutBatchCompletion = true
            foundQuoteJob = true
        }

        // For example, two matching quotes where one has jobCompletedAt null give false, and a
        // date with no match also gives false.
        return foundQuoteJob && !anyWithoutBatchCompletion
    }

    /**
     * If two quotes share an id, the later one in client order replaces the earlier one.
     */
    private fun quoteLookup(clients: List<BusinessClient>): Map<String, Quote> = buildMap {
        for (client in clients) {
            for (quote in client.quotes) {
                put(quote.quoteId, quote)
            }
        }
    }

    /**
     * For example, year 5, month 3, day 7 gives 0005-03-07.
     */
    private fun isoDateKey(year: Int, month: Int, day: Int): String =
        "${year.toString().padStart(4, '0')}-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"

    private fun appointmentsForDate(
        calendarRegistry: CalendarRegistry,
        dateKey: String,
        filterManagedOnly: Boolean
    ): List<Appointment> {
        return if (filterManagedOnly) {
            calendarRegistry.getManagedEventsForDate(dateKey)
        } else {
            calendarRegistry.getAppointmentsForDate(dateKey).filter { it.isFromApp }
        }
    }
}
