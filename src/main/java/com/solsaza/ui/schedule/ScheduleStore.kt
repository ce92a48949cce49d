package com.solsaza.ui.schedule

import com.solsaza.core.OpsDates
import com.solsaza.logic.Appointment
import com.solsaza.logic.InAppScheduleLines
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.calendar.IndAppointment
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toLocalDateTime

/**
 * One entry of the day panel. [appointment] is the registry row (or, for an in-app job or lead
 * visit, a row built for it); times come from the matching device event when there is one.
 */
internal data class DayDetailAppointment(
    val appointment: Appointment,
    val title: String,
    val startTime: LocalDateTime?,
    val endTime: LocalDateTime?,
    val allDay: Boolean,
    /** (client id, quote id) of an in-app job. */
    val moveQuote: Pair<String, String>? = null,
    /** Client id of an in-app lead visit. */
    val moveLeadClientId: String? = null,
)

/** Builds the entries listed in the day panel. */
internal object ScheduleStore {

    /** Entries of the unavailable-date set that are not date keys are ids of hard-cleared leads. */
    fun parseHardClearedEntityIds(unavailableIsoDates: Set<String>): Set<String> =
        unavailableIsoDates.filter { JobScheduleRules.normalizeScheduleDateKey(it) == null }
            .map { it.trim() }
            .toSet()

    /**
     * Registry rows of [date] ([members]) followed by the in-app jobs and lead visits of that day
     * that no registry row already shows. Rows of [excludeQuoteId] and lead visits of
     * [legacyExcludeLeadIds] are left out. A registry row takes its times from the device event
     * with the same id in [deviceBusyEvents].
     */
    fun dayDisplayExcluding(
        date: LocalDate,
        excludeQuoteId: String?,
        legacyExcludeLeadIds: Set<String>,
        members: List<Appointment>,
        deviceBusyEvents: List<IndAppointment>,
    ): List<DayDetailAppointment> {
        val dateKey = date.toString()
        val deviceById = deviceBusyEvents.associateBy { it.systemId }
        val out = mutableListOf<DayDetailAppointment>()
        for (ap in members) {
            if (excludeQuoteId != null &&
                (ap.quoteId == excludeQuoteId || JobScheduleRules.parseQuoteIdFromJobTitle(ap.title) == excludeQuoteId)
            ) {
                continue
            }
            val ev = deviceById[ap.id]
            val allDay = ev?.allDay ?: (ap.startTime.trim().length <= 10)
            out.add(
                DayDetailAppointment(
                    appointment = ap,
                    title = ap.title,
                    startTime = if (allDay) null else ev?.let { localAt(it.startTime) }
                        ?: runCatching { LocalDateTime.parse(ap.startTime.trim()) }.getOrNull(),
                    endTime = if (allDay) null else ev?.let { localAt(it.endTime) },
                    allDay = allDay,
                ),
            )
        }
        // In-app rows already on the registry (as device events) are not listed twice.
        val shownTitles = members.map { it.title.trim().lowercase() }.toSet()
        val shownQuoteIds = members.mapNotNull { it.quoteId ?: JobScheduleRules.parseQuoteIdFromJobTitle(it.title) }.toSet()
        for (row in InAppScheduleLines.quoteJobRowsForDate(dateKey)) {
            if (row.quoteId == excludeQuoteId || row.quoteId in shownQuoteIds) continue
            if (row.titleLine.trim().lowercase() in shownTitles) continue
            val start = row.scheduledStartEpochMillis?.let { localAt(it) }
            // Without a stored length the job takes the profile's default length.
            val minutes = row.scheduledDurationMinutes?.coerceAtLeast(1)
                ?: ProfileManager.profile.defaultJobDurationMinutes.coerceIn(1, 1440)
            out.add(
                DayDetailAppointment(
                    appointment = Appointment(
                        id = row.clientId,
                        title = row.titleLine,
                        startTime = start?.toString() ?: dateKey,
                        isFromApp = true,
                        quoteId = row.quoteId,
                    ),
                    title = row.titleLine,
                    startTime = start,
                    endTime = row.scheduledStartEpochMillis?.let { localAt(it + minutes * 60_000L) },
                    allDay = false,
                    moveQuote = row.clientId to row.quoteId,
                ),
            )
        }
        for (row in InAppScheduleLines.leadVisitRowsForDate(dateKey)) {
            if (row.clientId in legacyExcludeLeadIds) continue
            if (row.titleLine.trim().lowercase() in shownTitles) continue
            out.add(
                DayDetailAppointment(
                    appointment = Appointment(
                        id = row.clientId,
                        title = row.titleLine,
                        startTime = dateKey,
                        isFromApp = true,
                    ),
                    title = row.titleLine,
                    startTime = null,
                    endTime = null,
                    allDay = false,
                    moveLeadClientId = row.clientId,
                ),
            )
        }
        return out
    }

    private fun localAt(epochMillis: Long): LocalDateTime =
        Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(OpsDates.systemTimeZone())
}
