/*
 * Scans calendar days forward from an anchor date and proposes start and end times for a job,
 * leaving room for an outbound trip before it and a return trip after it. For each eligible work
 * day, busy intervals from registry appointments, device calendar events and other scheduled tasks
 * are combined, sorted and merged. The parts of the work-day window not covered by them become
 * free gaps. Each gap is filled greedily with slots, and after each slot the buffer plus the
 * return trip and the next outbound trip are skipped. The scan stops at the day horizon or when
 * the suggestion limit is reached, and the helpers work on (start, end) epoch-millisecond pairs.
 */
package com.solsaza.logic

import com.solsaza.logic.calendar.IndAppointment
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Suggerisce slot in giorni lavorativi con spazio libero sufficiente per il servizio
 * più due trasferte (andata e ritorno, stessa durata stimata).
 */
object ScheduleSuggestionEngine {

    /**
     * One proposed slot: the epoch millis of the job's start and end, with trips excluded, plus
     * the ISO date key of its day.
     */
    data class ScheduleSuggestion(
        val startEpochMillis: Long,
        val endEpochMillis: Long,
        val dayDateString: String
    )

    /**
     * Keeps only ISO weekday numbers 1 (Monday) to 7 (Sunday), and falls back to Monday–Friday
     * when none is valid, so the result is never empty; for example {0, 6, 9} becomes {6} and {8}
     * becomes {1, 2, 3, 4, 5}.
     */
    fun normalizeWorkDays(workDays: Set<Int>): Set<Int> {
        val w = workDays.filter { it in 1..7 }.toSet()
        return if (w.isEmpty()) setOf(1, 2, 3, 4, 5) else w
    }

    /**
     * Returns at most maxSuggestions slots in chronological order, visiting horizonDays calendar
     * days from anchorDate; skipped non-work and blocked days still count toward the horizon, and
     * a null bufferMinutes uses the profile's interim buffer.
     */
    fun generateSuggestions(
        anchorDate: LocalDate,
        workDays: Set<Int>,
        registry: CalendarRegistry,
        profile: BusinessProfile,
        jobDurationMinutes: Int,
        tripMinutesEachWay: Int,
        bufferMinutes: Int? = null,
        deviceAppointments: List<IndAppointment> = emptyList(),
        unavailableIsoDates: Set<String> = emptySet(),
        /** Altri job il cui [BusinessTask.dueDate] cade nello stesso giorno occupano il relativo intervallo. */
        schedulingTasks: List<BusinessTask> = emptyList(),
        maxSuggestions: Int = 40,
        horizonDays: Int = 90
    ): List<ScheduleSuggestion> {
        if (maxSuggestions <= 0) return emptyList()
        val wd = normalizeWorkDays(workDays)
        val blockedDays = JobScheduleRules.normalizedUnavailableDates(unavailableIsoDates)
        val tz = TimeZone.currentSystemDefault()
        val deviceByDate = groupDeviceAppointmentsByLocalDay(deviceAppointments, tz)
        // Negative trip times are treated as zero.
        val tripMs = tripMinutesEachWay.coerceAtLeast(0) * 60_000L
        val (winStartMin, winEndMin) = profile.resolvedWorkDayWindowMinutes()
        val daySpanMs = (winEndMin - winStartMin) * 60_000L
        // Longest job that fits the window together with both trips; for example a window of
        // 480–1080 minutes with 30-minute trips gives 600 - 60 = 540, and when the trips alone
        // exceed the window the value is still forced to 1.
        val maxJobMin = ((daySpanMs / 60_000L) - 2L * (tripMs / 60_000L)).toInt()
            .coerceAtLeast(1)
        // A requested duration longer than the window allows is shortened, not rejected.
        val jobMin = jobDurationMinutes.coerceIn(1, maxJobMin.coerceAtLeast(1))
        val jobMs = jobMin * 60_000L
        // This only holds when two trips plus the shortest possible job exceed the whole window,
        // in which case no day can hold a slot.
        if (jobMs + 2L * tripMs > daySpanMs) return emptyList()

        val bufferMs = (bufferMinutes ?: profile.interimBufferMinutes).coerceAtLeast(0) * 60_000L
        // Registry appointments are given only a start here, so each is assumed to last the
        // profile's default job duration, which is at least one minute.
        val defaultBusyMs = profile.defaultJobDurationMinutes.coerceAtLeast(1) * 60_000L

        val out = mutableListOf<ScheduleSuggestion>()
        var day = anchorDate
        var scanned = 0
        // Every branch that skips a day must both advance day and increment scanned, or the loop
        // would not end.
        while (scanned < horizonDays && out.size < maxSuggestions) {
            val iso = day.dayOfWeek.isoDayNumber
            if (iso !in wd) {
                day = day.plus(1, DateTimeUnit.DAY)
                scanned++
                continue
            }
            // The ISO yyyy-MM-dd text of the day, used as the key for blocked days, registry
            // lookup, device grouping, task matching and the output.
            val key = day.toString()
            if (key in blockedDays) {
                day = day.plus(1, DateTimeUnit.DAY)
                scanned++
                continue
            }
            val appointments = registry.getAppointmentsForDate(key)
            val registryBusy = buildSortedBusyIntervals(appointments, defaultBusyMs, tz, profile.calendarNonBlockingKeywords)
            val dayEvents = deviceByDate[key].orEmpty()
            val deviceBusy = deviceTimedBusyIntervals(dayEvents, profile.calendarNonBlockingKeywords)
            // Converts the window bounds from minutes after midnight to epoch millis in the system
            // time zone; for example 510 becomes 08:30.
            val dayStart = day.atTime(winStartMin / 60, winStartMin % 60).toInstant(tz).toEpochMilliseconds()
            val dayEndExclusive = day.atTime(winEndMin / 60, winEndMin % 60).toInstant(tz).toEpochMilliseconds()
            val taskBusy = taskBusyIntervalsForDay(day, key, schedulingTasks, profile, tz, dayStart, dayEndExclusive)
            // Sources are sorted by start before merging, because mergeIntervals only fuses
            // neighbours in sorted input.
            val busy = mergeIntervals(
                (registryBusy + deviceBusy + taskBusy).sortedBy { it.first }
            )
            val now = Clock.System.now()
            val todayLd = now.toLocalDateTime(tz).date
            // On the current day slots cannot start before now, and if the window has already
            // ended the whole day is skipped.
            val freeWindowStart = if (day == todayLd) {
                val nowMs = now.toEpochMilliseconds()
                if (nowMs >= dayEndExclusive) {
                    day = day.plus(1, DateTimeUnit.DAY)
                    scanned++
                    continue
                }
                maxOf(dayStart, nowMs)
            } else {
                dayStart
            }
            // Skips a day whose window is empty or inverted.
            if (freeWindowStart >= dayEndExclusive) {
                day = day.plus(1, DateTimeUnit.DAY)
                scanned++
                continue
            }
            val freeGaps = freeGaps(freeWindowStart, dayEndExclusive, busy)
            for ((gStart, gEndExcl) in freeGaps) {
                if (out.size >= maxSuggestions) break
                // Both paddings equal the trip time: the outbound trip must fit after the gap
                // start and the return trip before the gap end.
                emitSlotsInGap(
                    gapStart = gStart,
                    gapEndExclusive = gEndExcl,
                    dayKey = key,
                    jobMs = jobMs,
                    bufferMs = bufferMs,
                    tripMs = tripMs,
                    startPaddingMs = tripMs,
                    endPaddingMs = tripMs,
                    out = out,
                    maxSuggestions = maxSuggestions
                )
            }
            day = day.plus(1, DateTimeUnit.DAY)
            scanned++
        }
        return out
    }

    /**
     * Walks the merged busy list with a cursor that moves to the furthest busy end, recording the
     * space before each later busy start, clipped to dayEnd; for example a window of 8:00–18:00
     * with busy 7:00–9:00 and 12:00–13:00 gives the gaps 9:00–12:00 and 13:00–18:00.
     */
    private fun freeGaps(dayStart: Long, dayEnd: Long, busy: List<Pair<Long, Long>>): List<Pair<Long, Long>> {
        if (busy.isEmpty()) return listOf(dayStart to dayEnd)
        val gaps = mutableListOf<Pair<Long, Long>>()
        var cursor = dayStart
        for ((s, e) in busy) {
            if (s > cursor && cursor < dayEnd) gaps.add(cursor to minOf(s, dayEnd))
            cursor = maxOf(cursor, e)
        }
        if (cursor < dayEnd) gaps.add(cursor to dayEnd)
        return gaps
    }

    /**
     * Requires input sorted by start; intervals that overlap or touch are fused, so
     * (1,5),(5,7),(9,10) becomes (1,7),(9,10).
     */
    private fun mergeIntervals(sorted: List<Pair<Long, Long>>): List<Pair<Long, Long>> {
        if (sorted.isEmpty()) return emptyList()
        val out = mutableListOf<Pair<Long, Long>>()
        var cur = sorted[0]
        for (i in 1 until sorted.size) {
            val n = sorted[i]
            if (n.first <= cur.second) {
                cur = cur.first to maxOf(cur.second, n.second)
            } else {
                out.add(cur)
                cur = n
            }
        }
        out.add(cur)
        return out
    }

    /**
     * Groups device events by the ISO date of their start: all-day events use the UTC date, timed
     * events the local date in tz.
     */
    private fun groupDeviceAppointmentsByLocalDay(
        device: List<IndAppointment>,
        tz: TimeZone
    ): Map<String, List<IndAppointment>> {
        if (device.isEmpty()) return emptyMap()
        val map = linkedMapOf<String, MutableList<IndAppointment>>()
        val utcTz = TimeZone.of("UTC")
        for (e in device) {
            val key = if (e.allDay) {
                Instant.fromEpochMilliseconds(e.startTime).toLocalDateTime(utcTz).date.toString()
            } else {
                Instant.fromEpochMilliseconds(e.startTime).toLocalDateTime(tz).date.toString()
            }
            map.getOrPut(key) { mutableListOf() }.add(e)
        }
        return map
    }

    /**
     * All-day events and events the keyword filter does not block are ignored, and an end earlier
     * than one minute after the start is extended so each event blocks at least one minute.
     */
    private fun deviceTimedBusyIntervals(
        dayEvents: List<IndAppointment>,
        nonBlockingKeywords: List<String>
    ): List<Pair<Long, Long>> =
        dayEvents.mapNotNull { e ->
            if (e.allDay) return@mapNotNull null
            if (!SchedulingCalendarFilter.shouldBlockTimedDeviceEvent(e.title, nonBlockingKeywords)) {
                return@mapNotNull null
            }
            val s = e.startTime
            val eEnd = e.endTime.coerceAtLeast(s + 60_000L)
            s to eEnd
        }.sortedBy { it.first }

    /**
     * Keeps only the appointments the filter treats as blocking, drops those whose start text
     * cannot be parsed, and gives each the fixed default duration.
     */
    private fun buildSortedBusyIntervals(
        appointments: List<Appointment>,
        defaultDurationMs: Long,
        tz: TimeZone,
        nonBlockingKeywords: List<String>
    ): List<Pair<Long, Long>> =
        appointments
            .filter { SchedulingCalendarFilter.shouldBlockScheduling(it.title, it.startTime, nonBlockingKeywords) }
            .mapNotNull { a ->
                SchedulingCalendarFilter.parseAppointmentStartMillis(a.startTime, tz)
                    ?.let { s -> s to (s + defaultDurationMs) }
            }
            .sortedBy { it.first }

    /**
     * Fills one gap greedily; for example a gap of 9:00–13:00 with 30-minute trips, a 60-minute
     * job and a 15-minute buffer yields 9:30–10:30, then the next start is 11:45 and its end 12:45
     * passes the latest end of 12:30, so the loop stops.
     */
    private fun emitSlotsInGap(
        gapStart: Long,
        gapEndExclusive: Long,
        dayKey: String,
        jobMs: Long,
        bufferMs: Long,
        tripMs: Long,
        startPaddingMs: Long,
        endPaddingMs: Long,
        out: MutableList<ScheduleSuggestion>,
        maxSuggestions: Int
    ) {
        // An inverted gap counts as zero length and is rejected by the next check.
        val gapLen = (gapEndExclusive - gapStart).coerceAtLeast(0L)
        if (jobMs + startPaddingMs + endPaddingMs > gapLen) return
        var s = gapStart + startPaddingMs
        val latestEnd = gapEndExclusive - endPaddingMs
        while (out.size < maxSuggestions) {
            val endWork = s + jobMs
            if (endWork > latestEnd) break
            out.add(ScheduleSuggestion(s, endWork, dayKey))
            // Dopo ogni slot: buffer, ritorno e nuova andata.
            s = endWork + bufferMs + 2L * tripMs
        }
    }

    /** Job non completati con scadenza nello stesso giorno di [dateKey]: intervallo occupato, limitato alla finestra lavorativa. */
    private fun taskBusyIntervalsForDay(
        dayDate: LocalDate,
        dateKey: String,
        tasks: List<BusinessTask>,
        profile: BusinessProfile,
        tz: TimeZone,
        dayWindowStartMs: Long,
        dayWindowEndMs: Long
    ): List<Pair<Long, Long>> {
        if (tasks.isEmpty()) return emptyList()
        val (winStartMin, winEndMin) = profile.resolvedWorkDayWindowMinutes()
        // Keeps a task start at least one minute before the window end; maxOf covers a window
        // whose end is not after its start.
        val startClampMax = maxOf(winEndMin - 1, winStartMin)
        val out = mutableListOf<Pair<Long, Long>>()
        for (task in tasks) {
            if (task.isCompleted) continue
            val dur = task.durationMinutes
            if (dur <= 0) continue
            val rawDue = task.dueDate?.trim() ?: continue
            if (rawDue.isEmpty()) continue
            // The due date is normalized before it is compared with the day's ISO key.
            if (JobScheduleRules.normalizeScheduleDateKey(rawDue) != dateKey) continue
            // Without an explicit start the profile's day start is used, then the value is clamped
            // into the window, so with a window of 480–1080 a start of 1200 becomes 1079.
            val startMin = (task.scheduledStartMinutesFromMidnight ?: profile.workDayStartMinutesFromMidnight)
                .coerceIn(winStartMin, startClampMax)
            val h = startMin / 60
            val m = startMin % 60
            val startMs = dayDate.atTime(h, m).toInstant(tz).toEpochMilliseconds()
            val endMs = startMs + dur * 60_000L
            // The task interval is clipped to the day window, and it is dropped if nothing is
            // left.
            val s = maxOf(startMs, dayWindowStartMs)
            val e = minOf(endMs, dayWindowEndMs)
            if (s < e) out.add(s to e)
        }
        return out.sortedBy { it.first }
    }

    /**
     * Returns the first date on or after anchorDate whose ISO weekday is in the normalized set;
     * because that set is never empty a match is found within seven days, and the 370-step guard
     * only bounds the loop.
     */
    fun firstAnchorWorkDay(anchorDate: LocalDate, workDays: Set<Int>): LocalDate {
        val wd = normalizeWorkDays(workDays)
        var d = anchorDate
        var guard = 0
        while (guard < 370) {
            if (d.dayOfWeek.isoDayNumber in wd) return d
            d = d.plus(1, DateTimeUnit.DAY)
            guard++
        }
        return anchorDate
    }
}
