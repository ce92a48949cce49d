/*
 * Computes free schedule slots and books, moves or plans the unscheduling of approved quote jobs
 * and lead visits. The two slot builders clamp durations from the profile and pass
 * `bookedJobTasks` to `ScheduleSuggestionEngine` as busy time. The index helpers translate between
 * a global slot list, the slots of one day and a pick's current start. The booking methods check
 * the request, then persist through `ClientManager`, and `applyMoveSlot` reuses them with
 * overwrite allowed before it runs the injected clear callbacks. Profile and clients are read
 * fresh on each call, and a past date returns a `SchedulePastDateCommit` so the caller can replay
 * the action with `bypassPastDateCheck`.
 */
package com.solsaza.logic.schedule

import com.solsaza.core.OpsDates
import com.solsaza.logic.BusinessTask
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.ClientManager
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.logic.calendar.IndAppointment
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Orquesta slots, booking (cotización / leads) y movimiento de jobs.
 * Sin Compose. Los efectos de limpieza de calendario (p. ej. [onQuoteArtifactsCleared]) se inyectan como lambdas.
 */
object ScheduleBookingController {

    /**
     * True when the ISO day number (Monday 1 through Sunday 7) is in `workDays`. The raw set is
     * used here without `normalizeWorkDays`, so the booking methods check against exactly what the
     * caller passes.
     */
    fun isWorkDay(date: LocalDate, workDays: Set<Int>): Boolean = date.dayOfWeek.isoDayNumber in workDays

    /**
     * Slots for one day. The result is empty when the day is not a normalized work day, its date
     * key does not normalize, or it is listed as unavailable. Otherwise it holds the engine's
     * suggestions for that day only, sorted by start.
     */
    fun slotsForScheduleDay(
        targetDay: LocalDate,
        workDays: Set<Int>,
        unavailableIsoDates: Set<String>,
        calendarRegistry: CalendarRegistry,
        deviceAppointments: List<IndAppointment>,
        jobDurationMinutes: Int? = null,
        tripMinutesEachWay: Int? = null,
        bufferMinutes: Int? = null
    ): List<ScheduleSuggestionEngine.ScheduleSuggestion> {
        // The profile is read once so that every default below comes from the same snapshot.
        val profile = ProfileManager.profile

        // Clamped to 1..1440 minutes. An override of 0 becomes 1, and 2000 becomes 1440.
        val jobDur =
            (jobDurationMinutes ?: profile.defaultJobDurationMinutes).coerceIn(1, 24 * 60)

        // Travel time each way is clamped to 0..480 minutes. A negative override becomes 0.
        val trip =
            (tripMinutesEachWay ?: profile.defaultTripMinutesEachWay).coerceIn(0, 8 * 60)

        val buffer =
            (bufferMinutes ?: profile.interimBufferMinutes).coerceIn(0, 8 * 60)

        // The work-day check below uses the normalized set, so it agrees with the set handed to
        // the engine.
        val wd = ScheduleSuggestionEngine.normalizeWorkDays(workDays)

        if (targetDay.dayOfWeek.isoDayNumber !in wd) {
            return emptyList()
        }

        // A date whose ISO string fails normalization yields no slots instead of being compared in
        // a different key format.
        val key =
            JobScheduleRules.normalizeScheduleDateKey(
                OpsDates.toIsoString(targetDay)
            ) ?: return emptyList()

        // The unavailable dates are normalized the same way, so the membership test compares keys
        // of one format.
        if (key in JobScheduleRules.normalizedUnavailableDates(unavailableIsoDates)) {
            return emptyList()
        }

        // Booked jobs are expanded only up to the target day, and the filter keeps only
        // suggestions whose day string equals the target's ISO string.
        return ScheduleSuggestionEngine.generateSuggestions(
            anchorDate = targetDay,
            workDays = wd,
            registry = calendarRegistry,
            profile = profile,
            jobDurationMinutes = jobDur,
            tripMinutesEachWay = trip,
            bufferMinutes = buffer,
            deviceAppointments = deviceAppointments,
            unavailableIsoDates = unavailableIsoDates,
            schedulingTasks = bookedJobTasks(targetDay),
            horizonDays = 1
        )
            .filter { it.dayDateString == OpsDates.toIsoString(targetDay) }
            .sortedBy { it.startEpochMillis }
    }

    /**
     * Slots ordenados para mover un job, a partir del primer día laborable ancla.
     * [horizonDays] acota la búsqueda con [ScheduleSuggestionEngine].
     */
    fun slotsForScheduleMoveHorizon(
        anchorDate: LocalDate,
        workDays: Set<Int>,
        unavailableIsoDates: Set<String>,
        calendarRegistry: CalendarRegistry,
        deviceAppointments: List<IndAppointment>,
        jobDurationMinutes: Int? = null,
        tripMinutesEachWay: Int? = null,
        bufferMinutes: Int? = null,
        maxSuggestions: Int = 40,
        horizonDays: Int = 90
    ): List<ScheduleSuggestionEngine.ScheduleSuggestion> {
        // Same defaults and clamping as `slotsForScheduleDay`. This variant has no early exits, so
        // work-day and unavailable-date handling is left entirely to the engine.
        val profile = ProfileManager.profile

        val jobDur =
            (jobDurationMinutes ?: profile.defaultJobDurationMinutes).coerceIn(1, 24 * 60)

        val trip =
            (tripMinutesEachWay ?: profile.defaultTripMinutesEachWay).coerceIn(0, 8 * 60)

        val buffer =
            (bufferMinutes ?: profile.interimBufferMinutes).coerceIn(0, 8 * 60)

        val wd = ScheduleSuggestionEngine.normalizeWorkDays(workDays)

        // The search and the booked-job range both start from this anchor rather than from
        // `anchorDate` itself.
        val anchor =
            ScheduleSuggestionEngine.firstAnchorWorkDay(
                anchorDate,
                wd
            )

        // Busy tasks are expanded to anchor plus `horizonDays` (90 days by default), matching the
        // search window. The result is not filtered by day.
        return ScheduleSuggestionEngine.generateSuggestions(
            anchorDate = anchor,
            workDays = wd,
            registry = calendarRegistry,
            profile = profile,
            jobDurationMinutes = jobDur,
            tripMinutesEachWay = trip,
            bufferMinutes = buffer,
            deviceAppointments = deviceAppointments,
            unavailableIsoDates = unavailableIsoDates,
            schedulingTasks = bookedJobTasks(anchor.plus(DatePeriod(days = horizonDays))),
            maxSuggestions = maxSuggestions,
            horizonDays = horizonDays
        ).sortedBy { it.startEpochMillis }
    }

    /**
     * Jobs of approved quotes already on the schedule, one task per occurrence up to [until], at
     * their booked start and length, so that suggested slots keep clear of them.
     */
    fun bookedJobTasks(until: LocalDate): List<BusinessTask> {
        // This zone turns each stored start instant into minutes after local midnight.
        val zone = OpsDates.systemTimeZone()
        // Only approved quotes with a `scheduledDate` contribute, and that filter is what keeps
        // the `!!` below from throwing.
        return ClientManager.getAllClients().flatMap { c ->
            c.quotes.filter { it.isApproved && it.scheduledDate != null }.flatMap { q ->
                val startMinutes = q.scheduledStartEpochMillis?.let {
                    // A start at 09:30 local time gives 34200 seconds / 60 = 570. Without a stored
                    // start the value is null.
                    Instant.fromEpochMilliseconds(it).toLocalDateTime(zone).time.toSecondOfDay() / 60
                }
                // One task per occurrence key up to `until`. The id joins the quote id and the
                // day, so recurring occurrences stay distinct. Duration falls back to the profile
                // default.
                ScheduleRecurrence.occurrenceDateKeysInRange(q.scheduledDate!!, q.scheduleRecurrenceRule, until).map { day ->
                    BusinessTask(
                        id = "${q.quoteId}@$day",
                        title = q.quoteId,
                        dueDate = day,
                        durationMinutes = q.scheduledDurationMinutes ?: ProfileManager.profile.defaultJobDurationMinutes,
                        scheduledStartMinutesFromMidnight = startMinutes,
                        linkedClientId = c.id,
                        linkedQuoteId = q.quoteId,
                    )
                }
            }
        }
    }

    /** Primer índice en `slots` cuyo día coincide con `day` (ISO), o null si no hay. */
    fun firstSlotIndexOnDay(
        slots: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
        day: LocalDate
    ): Int? {
        val key = OpsDates.toIsoString(day)
        val i = slots.indexOfFirst { it.dayDateString == key }

        // `indexOfFirst` returns -1 when nothing matches, and that case is reported as null.
        return if (i >= 0) i else null
    }

    /**
     * Finds where a move should start in the global list. First it looks for the slot whose start
     * equals the pick's current start, then for the first slot on `anchorDay`, and otherwise it
     * returns 0. An empty list also returns 0, so callers must check size before indexing.
     */
    fun globalSlotIndexForMovePick(
        slots: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
        pick: ScheduleMovePick,
        anchorDay: LocalDate,
        zone: TimeZone = OpsDates.systemTimeZone()
    ): Int {
        if (slots.isEmpty()) return 0

        // This is the quote's stored start, or the profile's opening time on `anchorDay`. Lead
        // visits always get the opening time.
        val start = currentStartEpochMillisForMovePick(pick, anchorDay, zone)
        val i =
            slots.indexOfFirst {
                // The match is on exact milliseconds, so a start that differs by a minute falls
                // through to the day lookup.
                it.startEpochMillis == start
            }

        if (i >= 0) return i

        return firstSlotIndexOnDay(slots, anchorDay) ?: 0
    }

    /**
     * Slot que debe aplicarse “ese día”:
     * lista filtrada solo por el día del sugerido y su posición local.
     */
    data class DayScopedMoveSlot(
        val targetDay: LocalDate,
        val slotIndex: Int,
        val daySlots: List<ScheduleSuggestionEngine.ScheduleSuggestion>
    )

    /**
     * Turns a global index into the suggestion's day, its list of slots for that day and its
     * position in that list. Returns null when the index is out of range or the day string does
     * not parse.
     */
    fun dayScopedMoveSlotAtGlobalIndex(
        slots: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
        globalIndex: Int
    ): DayScopedMoveSlot? {
        val sug = slots.getOrNull(globalIndex) ?: return null

        val day = OpsDates.parseIsoOrNull(sug.dayDateString) ?: return null

        /**
         * `filter` keeps the input order, so a start-sorted `slots` gives a start-sorted
         * `daySlots`.
         */
        val daySlots =
            slots.filter {
                it.dayDateString == sug.dayDateString
            }

        /**
         * When two slots on the same day share a start, the first of them is chosen.
         */
        val localIdx =
            daySlots.indexOfFirst {
                it.startEpochMillis == sug.startEpochMillis
            }

        val safeLocal = if (localIdx >= 0) localIdx else 0

        return DayScopedMoveSlot(day, safeLocal, daySlots)
    }

    /**
     * Checks run in this order: work day, past date, client, quote, approval, existing schedule,
     * persistence. The past-date check comes before any lookup, so an unknown client on a past
     * date first gets `PastDate` and only gets `NotAllowed` when the action is replayed with the
     * bypass.
     */
    fun scheduleQuoteAtSlot(
        today: LocalDate,
        workDays: Set<Int>,
        clientId: String,
        quoteId: String,
        scheduledDate: LocalDate,
        startMillis: Long,
        durationMinutes: Int,
        rrule: String?,
        bypassPastDateCheck: Boolean = false,
        includeDeviceCalendarHandoff: Boolean = false,
        allowOverwriteExistingSchedule: Boolean = false
    ): ScheduleQuoteBookingResult {
        if (!isWorkDay(scheduledDate, workDays)) {
            return ScheduleQuoteBookingResult.NotAllowed
        }

        if (!bypassPastDateCheck && scheduledDate < today) {
            // The commit carries the booking arguments so the action can be repeated with
            // `bypassPastDateCheck = true`. It does not carry the handoff or overwrite flags.
            return ScheduleQuoteBookingResult.PastDate(
                SchedulePastDateCommit.BookQuoteJob(
                    clientId,
                    quoteId,
                    scheduledDate,
                    startMillis,
                    durationMinutes,
                    rrule
                )
            )
        }

        val cl = ClientManager.getAllClients().find {
            it.id == clientId
        } ?: return ScheduleQuoteBookingResult.NotAllowed

        val quote = cl.quotes.find {
            it.quoteId == quoteId
        } ?: return ScheduleQuoteBookingResult.NotAllowed

        if (!quote.isApproved) return ScheduleQuoteBookingResult.NotAllowed

        // A quote that already has a stored day is refused with `AlreadyScheduledUseMove` unless
        // overwrite is allowed. `applyMoveSlot` always allows it.
        val existingJobDay = JobScheduleRules.storedScheduledDateKeyOrNull(quote.scheduledDate)
        if (!allowOverwriteExistingSchedule && existingJobDay != null) {
            return ScheduleQuoteBookingResult.AlreadyScheduledUseMove
        }

        // The patch gets the ISO day, work days, rule, start and duration. It can still refuse,
        // and a refusal is reported as `NotAllowed`.
        val ok =
            ClientManager.patchQuoteScheduledDateIfValid(
                clientId,
                quoteId,
                OpsDates.toIsoString(scheduledDate),
                workDays,
                rrule,
                startMillis,
                durationMinutes,
                false
            )

        if (!ok) return ScheduleQuoteBookingResult.NotAllowed

        // The undo record is written only after persistence has succeeded.
        QuoteScheduleUndoHandoff.recordQuoteScheduleAfterPersistence(clientId, quoteId)

        // The handoff is built only on request and copies the start, length and rule for the
        // device calendar.
        val handoff =
            if (includeDeviceCalendarHandoff) {
                ScheduleCalendarHandoffQuote(clientId, quoteId, startMillis, durationMinutes, rrule)
            } else {
                null
            }

        return ScheduleQuoteBookingResult.Booked(handoff)
    }

    /**
     * Mirrors quote booking for lead visits: the client must be a lead, and the stored date
     * checked is `leadVisitDate`. `startMillis` and `durationMinutes` are not passed to the patch.
     * They reach only the handoff and the past-date commit, and no undo record is written.
     */
    fun scheduleLeadVisitAtSlot(
        today: LocalDate,
        workDays: Set<Int>,
        clientId: String,
        scheduledDate: LocalDate,
        startMillis: Long,
        durationMinutes: Int,
        rrule: String?,
        bypassPastDateCheck: Boolean = false,
        includeDeviceCalendarHandoff: Boolean = false,
        allowOverwriteExistingSchedule: Boolean = false
    ): ScheduleLeadBookingResult {
        if (!isWorkDay(scheduledDate, workDays)) {
            return ScheduleLeadBookingResult.NotAllowed
        }

        if (!bypassPastDateCheck && scheduledDate < today) {
            return ScheduleLeadBookingResult.PastDate(
                SchedulePastDateCommit.BookLeadVisit(
                    clientId,
                    scheduledDate,
                    startMillis,
                    durationMinutes,
                    rrule
                )
            )
        }

        val cl = ClientManager.getAllClients().find {
            it.id == clientId
        } ?: return ScheduleLeadBookingResult.NotAllowed

        if (!cl.isLead) return ScheduleLeadBookingResult.NotAllowed

        val existingVisitDay = JobScheduleRules.storedScheduledDateKeyOrNull(cl.leadVisitDate)
        if (!allowOverwriteExistingSchedule && existingVisitDay != null) {
            return ScheduleLeadBookingResult.AlreadyScheduledUseMove
        }

        val ok =
            ClientManager.patchLeadVisitDateIfValid(
                clientId,
                OpsDates.toIsoString(scheduledDate),
                workDays,
                rrule,
                false
            )

        if (!ok) return ScheduleLeadBookingResult.NotAllowed

        val handoff =
            if (includeDeviceCalendarHandoff) {
                ScheduleCalendarHandoffLead(clientId, startMillis, durationMinutes, rrule)
            } else {
                null
            }

        return ScheduleLeadBookingResult.Booked(handoff)
    }

    /**
     * Moves a quote job or a lead visit to `slotList[slotIndex]` on `targetDay`. Durations come
     * from `jobDurationMinutes` or the profile default, not from the quote's stored length. On
     * success it clears the old day when it changed, and always the target day.
     */
    fun applyMoveSlot(
        today: LocalDate,
        workDays: Set<Int>,
        pick: ScheduleMovePick,
        targetDay: LocalDate,
        slotIndex: Int,
        slotList: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
        bypassPastDateCheck: Boolean = false,
        jobDurationMinutes: Int? = null,
        /** Se invoca con el día anterior (si cambia) y con el día destino, tras reservar con éxito. `QuoteJob`. */
        onQuoteArtifactsCleared: (LocalDate, String) -> Unit,
        onLeadArtifactsCleared: (LocalDate, String) -> Unit
    ): ScheduleMoveApplyResult {
        // This check runs before the slot lookup, so a past target returns `PastDate` even when
        // the index is out of range.
        if (!bypassPastDateCheck && targetDay < today) {
            return ScheduleMoveApplyResult.PastDate(
                SchedulePastDateCommit.MoveJob(pick, targetDay, slotIndex, slotList)
            )
        }

        val profile = ProfileManager.profile
        // Clamped to 1..1440 minutes like the slot builders, and used as the new booked length.
        val jobDur = (jobDurationMinutes ?: profile.defaultJobDurationMinutes).coerceIn(1, 24 * 60)

        // An index outside `slotList` fails the move without changing anything.
        val sug =
            slotList.getOrNull(slotIndex)
                ?: return ScheduleMoveApplyResult.Failed

        when (pick) {
            is ScheduleMovePick.QuoteJob -> {
                val cl =
                    ClientManager.getAllClients().find {
                        it.id == pick.clientId
                    } ?: return ScheduleMoveApplyResult.Failed

                val q =
                    cl.quotes.find {
                        it.quoteId == pick.quoteId
                    } ?: return ScheduleMoveApplyResult.Failed

                if (!q.isApproved) {
                    return ScheduleMoveApplyResult.Failed
                }

                // The old day is read before booking because booking overwrites `scheduledDate`. A
                // value that does not normalize or parse gives null, and then no old-day clear
                // happens.
                val oldDay =
                    q.scheduledDate?.let(JobScheduleRules::normalizeScheduleDateKey)?.let(
                        OpsDates::parseIsoOrNull
                    )

                // The quote keeps its own recurrence rule. Overwrite is allowed, so the existing
                // schedule does not block the move.
                val bookResult =
                    scheduleQuoteAtSlot(
                        today,
                        workDays,
                        pick.clientId,
                        pick.quoteId,
                        targetDay,
                        sug.startEpochMillis,
                        jobDur,
                        q.scheduleRecurrenceRule,
                        bypassPastDateCheck = bypassPastDateCheck,
                        allowOverwriteExistingSchedule = true
                    )

                // `PastDate` is rewrapped as a `MoveJob` commit. Any other failure, such as
                // `NotAllowed`, becomes `Failed`.
                when (bookResult) {
                    is ScheduleQuoteBookingResult.Booked -> {
                        // Moving from Monday to Wednesday calls the callback with Monday and then
                        // Wednesday. A same-day move calls it once.
                        if (oldDay != null && oldDay != targetDay) {
                            onQuoteArtifactsCleared(oldDay, pick.quoteId)
                        }

                        // The target day is cleared even when it equals the old day, and both clears run
                        // only after booking succeeded.
                        onQuoteArtifactsCleared(targetDay, pick.quoteId)
                    }
                    is ScheduleQuoteBookingResult.PastDate ->
                        return ScheduleMoveApplyResult.PastDate(
                            SchedulePastDateCommit.MoveJob(pick, targetDay, slotIndex, slotList)
                        )

                    else -> return ScheduleMoveApplyResult.Failed
                }
            }

            is ScheduleMovePick.LeadVisit -> {
                val cl =
                    ClientManager.getAllClients().find {
                        it.id == pick.clientId
                    } ?: return ScheduleMoveApplyResult.Failed

                if (!cl.isLead) {
                    return ScheduleMoveApplyResult.Failed
                }

                // The previous visit day is captured before the patch changes `leadVisitDate`.
                val oldDay =
                    cl.leadVisitDate
                        ?.let(JobScheduleRules::normalizeScheduleDateKey)
                        ?.let(OpsDates::parseIsoOrNull)

                // The slot's start and `jobDur` reach only the lead booking result here, because
                // no handoff is requested.
                val leadBook =
                    scheduleLeadVisitAtSlot(
                        today,
                        workDays,
                        pick.clientId,
                        targetDay,
                        sug.startEpochMillis,
                        jobDur,
                        cl.leadVisitRecurrenceRule,
                        bypassPastDateCheck = bypassPastDateCheck,
                        allowOverwriteExistingSchedule = true
                    )

                when (leadBook) {
                    is ScheduleLeadBookingResult.Booked -> {
                        // Lead callbacks receive the client id where quote callbacks receive the
                        // quote id.
                        if (oldDay != null && oldDay != targetDay) {
                            onLeadArtifactsCleared(oldDay, pick.clientId)
                        }

                        onLeadArtifactsCleared(targetDay, pick.clientId)
                    }
                    is ScheduleLeadBookingResult.PastDate ->
                        return ScheduleMoveApplyResult.PastDate(
                            SchedulePastDateCommit.MoveJob(pick, targetDay, slotIndex, slotList)
                        )

                    else -> return ScheduleMoveApplyResult.Failed
                }
            }
        }

        // Reached only through one of the two `Booked` branches.
        return ScheduleMoveApplyResult.Success
    }

    /**
     * Returns null when the client or quote is missing, the quote is not approved, the client is
     * not a lead, or the stored day is absent or unparseable. `return null` exits the whole
     * function from inside the expression body.
     */
    fun scheduledDayForMovePick(pick: ScheduleMovePick): LocalDate? =
        when (pick) {
            is ScheduleMovePick.QuoteJob -> {
                val c = ClientManager.getAllClients().find {
                    it.id == pick.clientId
                } ?: return null

                val q = c.quotes.find {
                    it.quoteId == pick.quoteId
                } ?: return null

                if (!q.isApproved) return null

                JobScheduleRules.storedScheduledDateKeyOrNull(q.scheduledDate)?.let(
                    OpsDates::parseIsoOrNull
                )
            }

            is ScheduleMovePick.LeadVisit -> {
                val c = ClientManager.getAllClients().find {
                    it.id == pick.clientId
                } ?: return null

                if (!c.isLead) return null

                JobScheduleRules.storedScheduledDateKeyOrNull(c.leadVisitDate)?.let(
                    OpsDates::parseIsoOrNull
                )
            }
        }

    /** Inicio actual del job (ms), o apertura del día si no hay slot ancla. */
    fun currentStartEpochMillisForMovePick(
        pick: ScheduleMovePick,
        day: LocalDate,
        zone: TimeZone = OpsDates.systemTimeZone()
    ): Long {
        val profile = ProfileManager.profile
        // The opening time is clamped to 0..1439 minutes. A value of 510 gives 08:30 on `day` in
        // `zone`, and 1500 gives 23:59.
        val startMinutes = profile.workDayStartMinutesFromMidnight.coerceIn(0, 24 * 60 - 1)
        val defaultStart =
            day.atTime(
                startMinutes / 60,
                startMinutes % 60
            )
                .toInstant(zone)
                .toEpochMilliseconds()

        return when (pick) {
            is ScheduleMovePick.QuoteJob -> {
                val c =
                    ClientManager.getAllClients().find {
                        it.id == pick.clientId
                    }

                val q = c?.quotes?.find {
                    it.quoteId == pick.quoteId
                }

                // A stored start is returned even when it falls on a different day from `day`. A
                // missing client or quote falls back to the opening time.
                q?.scheduledStartEpochMillis ?: defaultStart
            }

            is ScheduleMovePick.LeadVisit -> defaultStart
        }
    }

    /**
     * Índice en [slots] del slot siguiente al horario actual.
     * Si el horario actual no figura en la lista, usa el primer slot posterior.
     */
    fun nextSlotIndexAfterCurrent(
        slots: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
        currentStartMillis: Long
    ): Int? {
        // With no slots there is no next one.
        if (slots.isEmpty()) return null

        val i =
            slots.indexOfFirst {
                it.startEpochMillis == currentStartMillis
            }

        // With slots at 9:00, 10:00 and 11:00, a current start of 10:00 gives index 2 and a
        // current start of 11:00 gives null.
        if (i >= 0) {
            return if (i + 1 < slots.size) i + 1 else null
        }

        // A current start of 10:30 is not in the list, so the result is the first later slot,
        // 11:00 at index 2. This is the nearest later slot only if the list is sorted by start, as
        // the slot builders return it.
        val after =
            slots.indexOfFirst {
                it.startEpochMillis > currentStartMillis
            }

        return if (after >= 0) after else null
    }

    /**
     * Builds an unschedule plan without changing data. For quotes, the clear days are the stored
     * day, `selectedDate` and `moveSessionTargetDay`, with nulls dropped and duplicates merged by
     * the set. Quote approval is not checked here. For leads, the stored visit day wins over
     * `selectedDate`, `moveSessionTargetDay` is ignored, and the plan is `Invalid` when both days
     * are null.
     */
    fun planUnscheduleFromMovePick(
        pick: ScheduleMovePick,
        selectedDate: LocalDate?,
        moveSessionTargetDay: LocalDate?
    ): ScheduleUnscheduleMovePlan =
        when (pick) {
            is ScheduleMovePick.QuoteJob -> {
                val c = ClientManager.getAllClients().find {
                    it.id == pick.clientId
                } ?: return ScheduleUnscheduleMovePlan.Invalid

                val q = c.quotes.find {
                    it.quoteId == pick.quoteId
                } ?: return ScheduleUnscheduleMovePlan.Invalid

                val anchor = JobScheduleRules.storedScheduledDateKeyOrNull(q.scheduledDate)?.let(
                    OpsDates::parseIsoOrNull
                )

                val clearDays: Set<LocalDate> =
                    setOfNotNull(
                        anchor,
                        selectedDate,
                        moveSessionTargetDay
                    )

                ScheduleUnscheduleMovePlan.QuoteJob(pick.clientId, pick.quoteId, clearDays)
            }

            is ScheduleMovePick.LeadVisit -> {
                val c = ClientManager.getAllClients().find {
                    it.id == pick.clientId
                } ?: return ScheduleUnscheduleMovePlan.Invalid

                if (!c.isLead) return ScheduleUnscheduleMovePlan.Invalid

                val visit = JobScheduleRules.storedScheduledDateKeyOrNull(c.leadVisitDate)?.let(
                    OpsDates::parseIsoOrNull
                ) ?: selectedDate

                visit?.let {
                    ScheduleUnscheduleMovePlan.LeadVisit(
                        pick.clientId,
                        it
                    )
                } ?: ScheduleUnscheduleMovePlan.Invalid
            }
        }
}
