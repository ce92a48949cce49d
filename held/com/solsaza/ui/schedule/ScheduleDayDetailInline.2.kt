/*
 * Renders the inline detail card for one tapped calendar date and chooses which time-slot
 * suggestions it offers. The list comes from one source in a fixed order: a move session aimed at
 * this day, the calendar move's slots, the booking banner's slots, or slots generated locally by
 * ScheduleSuggestionEngine. Local duration, trip, buffer and recurrence values are kept in
 * remembered state. A set of LaunchedEffects first pulls these values in from an active booking
 * banner or move draft and then pushes edits back through the callbacks. The selected suggestion
 * decides the highlighted date and the appointment list, and all state holders go down to
 * dayDetailContent.
 */
package com.solsaza.ui.schedule

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solsaza.core.OpsDates
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.Lead
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.Quote
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.logic.ScheduledJob
import com.solsaza.logic.schedule.ScheduleMovePick
import com.solsaza.logic.schedule.ScheduleMoveSession
import com.solsaza.ui.cardElevated
import com.solsaza.ui.screens.LocalScheduleScreenHosts
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

/**
 * Booking banner and calendar move each get their own parallel set of parameters (duration, trip,
 * buffer, slots, slot index and change callbacks), while the slot index of a compact picker is
 * owned by the caller and only clamped here.
 */
@Composable
fun DayDetailInline(
    date: LocalDate,
    workDays: Set<Int>,
    unavailableIsoDates: Set<String>,
    quoteContextId: String,
    bookingBannerActive: Boolean,
    bookingJobDurationMinutes: Int,
    bookingTripMinutes: Int,
    bookingBufferMinutes: Int,
    calendarMoveActive: Boolean,
    moveJobDurationMinutes: Int,
    moveTripMinutes: Int,
    moveBufferMinutes: Int,
    /** After the operator stages a time from suggestions; move suggestions stop once set. */
    moveCommittedPick: ScheduleMovePick?,
    onMoveScheduleParamsChange: (jobMin: Int, tripMin: Int, bufferMin: Int) -> Unit,
    onBookingScheduleParamsChange: (jobMin: Int, tripMin: Int, bufferMin: Int) -> Unit,
    bookingRecurrenceRule: String?,
    onBookingRecurrenceChange: (String?) -> Unit,
    activeMoveSession: ScheduleMoveSession?,
    browseOnly: Boolean,
    calendarMoveSlotsForDay: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
    bookingBannerSlotsForDay: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
    calendarRegistry: CalendarRegistry,
    deviceCalendarBusy: List<Pair<Instant, Instant>>,
    activeMoveSlotIndex: Int,
    activeBookingSlotIndex: Int,
    onMoveSlotIndexChange: (Int) -> Unit,
    onBookingSlotIndexChange: (Int) -> Unit,
    onDetailDateChange: (LocalDate) -> Unit,
    scheduleRegistryRevision: Int,
    hiddenDeviceCalendarEventRevision: Int,
    onHiddenDeviceCalendarEvent: () -> Unit,
    onQuoteScheduleClearedOnDay: (String, LocalDate) -> Unit,
    scheduleDeviceCalendarRegistry: RegistryManager,
    inAppScheduleRevision: Int,
    use24HourClock: Boolean,
    palette: ScheduleCalendarPalette,
    onRequestScheduleMoveQuote: (Quote, Lead) -> Unit,
    onRequestScheduleMoveLead: (Lead) -> Unit,
    bookingShowJobDurations: Boolean,
    showMoveJobDurations: Boolean,
    onMoveCommittedRecurrenceChange: (String?) -> Unit,
    onDismissMoveCommitted: () -> Unit,
    client: BusinessClient?,
    scheduleQuoteChoices: List<Quote>,
    selectedScheduleQuoteId: String?,
    onSchedule: (
        day: LocalDate,
        startTime: kotlinx.datetime.LocalTime,
        jobDuration: Int,
        buffer: Int,
        recurrence: String?,
    ) -> Unit,
    onDoneBooking: () -> Unit,
    onScheduleLeadVisit: (
        day: LocalDate,
        startTime: kotlinx.datetime.LocalTime,
        jobDuration: Int,
        recurrence: String?,
    ) -> Unit,
    infoList: List<String>,
    onScheduleQuoteChange: (String) -> Unit,
    onLeadVisitScheduleClearedOnDay: (String, LocalDate) -> Unit,
    requestRemove: (() -> Unit) -> Unit,
) {
    val hosts = LocalScheduleScreenHosts.current
    // Has no remember key, so a staged in-app unschedule outlives a change of date; it is handed
    // down for dayDetailContent to fill and read.
    val pendingInAppBookingUnschedule = remember { mutableStateOf<ScheduledJob?>(null) }
    // isoDayNumber runs from Monday = 1 to Sunday = 7, which must match the Int encoding used in
    // workDays.
    val tappedIsoDow = date.dayOfWeek.isoDayNumber
    val isWorkDay = tappedIsoDow in workDays
    val dayUnavailable = unavailableIsoDates.contains(date.toString())
    // Jobs can be scheduled only on a configured work day whose LocalDate.toString() ISO form is
    // absent from unavailableIsoDates.
    val canScheduleJobs = isWorkDay && !dayUnavailable
    val profile = ProfileManager.profile
    // Has no remember key, so the zone is read once and kept while this composable stays in the
    // composition.
    val zone = remember { OpsDates.systemTimeZone() }

    // Keyed on date, so tapping another day resets these values to the profile defaults. Job
    // minutes are clamped to 1..1440 and trip and buffer to 0..480, so a profile default of 0 job
    // minutes becomes 1.
    val jobDurationMinutesState = remember(date) { mutableStateOf(profile.defaultJobDurationMinutes.coerceIn(1, 1440)) }
    var jobDurationMinutes by jobDurationMinutesState
    val tripMinutesState = remember(date) { mutableStateOf(profile.defaultTripMinutesEachWay.coerceIn(0, 480)) }
    var tripMinutes by tripMinutesState
    val bufferMinutesState = remember(date) { mutableStateOf(profile.interimBufferMinutes.coerceIn(0, 480)) }
    var bufferMinutes by bufferMinutesState
    // Index and recurrence have no key and survive a date change; the effect further down resets
    // the index instead.
    val suggestionIndexState = remember { mutableIntStateOf(0) }
    var suggestionIndex by suggestionIndexState
    val recurrenceRuleState = remember { mutableStateOf<String?>(null) }
    var recurrenceRule by recurrenceRuleState
    // Flag for the custom recurrence dialog, handed down as a state holder so dayDetailContent can
    // open and close it.
    val showCustomRecurrenceDialog = remember { mutableStateOf(false) }
    /** Duration controls start hidden and reset when the quote, day or banner changes. */
    val showJobDurationControls = remember(quoteContextId, date, bookingBannerActive) {
        mutableStateOf(false)
    }

    /** Booking banner: adopt its duration, trip and buffer minutes. */
    LaunchedEffect(bookingBannerActive, bookingJobDurationMinutes, bookingTripMinutes, bookingBufferMinutes, date) {
        // This effect is keyed on date, so it runs again after the date-keyed reset above and the
        // banner's values win over the profile defaults.
        if (!bookingBannerActive) return@LaunchedEffect
        // A non-positive banner duration leaves the local job minutes unchanged.
        if (bookingJobDurationMinutes > 0) {
            jobDurationMinutes = bookingJobDurationMinutes.coerceIn(1, 1440)
        }
        // Trip and buffer are adopted as a pair once either one is positive. For example, trip 0
        // with buffer 15 sets trip to 0 and buffer to 15, while 0 and 0 keep the local values.
        if (bookingTripMinutes > 0 || bookingBufferMinutes > 0) {
            tripMinutes = bookingTripMinutes.coerceIn(0, 480)
            bufferMinutes = bookingBufferMinutes.coerceIn(0, 480)
        }
    }

    /** Calendar move: adopt the move draft's duration, trip and buffer minutes. */
    LaunchedEffect(calendarMoveActive, moveJobDurationMinutes, moveTripMinutes, moveBufferMinutes) {
        // Unlike the banner, every move value is adopted with no positivity check, so a draft with
        // 0 job minutes is clamped to 1.
        if (!calendarMoveActive) return@LaunchedEffect
        jobDurationMinutes = moveJobDurationMinutes.coerceIn(1, 1440)
        tripMinutes = moveTripMinutes.coerceIn(0, 480)
        bufferMinutes = moveBufferMinutes.coerceIn(0, 480)
    }

    /** After a move pick is staged, report duration changes back. */
    LaunchedEffect(jobDurationMinutes, tripMinutes, bufferMinutes, calendarMoveActive, moveCommittedPick) {
        // Before a pick is staged the values only flow in from the move draft; edits are reported
        // back only once a pick is staged.
        if (!calendarMoveActive) return@LaunchedEffect
        if (moveCommittedPick == null) return@LaunchedEffect
        onMoveScheduleParamsChange(
            jobDurationMinutes.coerceIn(1, 1440),
            tripMinutes.coerceIn(0, 480),
            bufferMinutes.coerceIn(0, 480),
        )
    }

    /** Booking banner: report duration changes back. */
    LaunchedEffect(jobDurationMinutes, tripMinutes, bufferMinutes, bookingBannerActive) {
        // Fires on every local change while the banner is active, including values just adopted
        // from the banner, using the same clamping ranges.
        if (!bookingBannerActive) return@LaunchedEffect
        onBookingScheduleParamsChange(
            jobDurationMinutes.coerceIn(1, 1440),
            tripMinutes.coerceIn(0, 480),
            bufferMinutes.coerceIn(0, 480),
        )
    }

    // Pulls the banner's rule in only when it is non-null and different. A null banner rule never
    // clears a local rule, and the equality check avoids a write that would retrigger the
    // reporting effect.
    LaunchedEffect(bookingRecurrenceRule, bookingBannerActive) {
        if (!bookingBannerActive) return@LaunchedEffect
        if (bookingRecurrenceRule != null && bookingRecurrenceRule != recurrenceRule) {
            recurrenceRule = bookingRecurrenceRule
        }
    }

    /** Booking banner: report recurrence edits back. */
    LaunchedEffect(recurrenceRule, bookingBannerActive) {
        // Reports every local recurrence value, null included, so clearing the repeat also reaches
        // the banner.
        if (!bookingBannerActive) return@LaunchedEffect
        onBookingRecurrenceChange(recurrenceRule)
    }

    /** Clear the local recurrence once no move pick is staged. */
    LaunchedEffect(moveCommittedPick) {
        // This also runs on first composition, so a fresh view with no staged pick starts with no
        // recurrence unless the booking banner supplies one.
        if (moveCommittedPick == null && !bookingBannerActive) recurrenceRule = null
    }

    /** A move session's slots apply only when it targets this day. */
    val moveRescheduleDay = activeMoveSession?.takeIf { it.targetDay == date }
    /** Repeat picker stays hidden during a calendar move until a pick is staged. */
    val showRecurrencePicker = moveCommittedPick != null || !calendarMoveActive

    // The list is recomputed whenever any of these inputs changes, including the duration values
    // that feed local generation.
    val suggestions = remember(
        browseOnly,
        date,
        moveRescheduleDay,
        calendarMoveActive,
        calendarMoveSlotsForDay,
        bookingBannerActive,
        bookingBannerSlotsForDay,
        workDays,
        calendarRegistry,
        profile,
        jobDurationMinutes,
        tripMinutes,
        bufferMinutes,
        deviceCalendarBusy,
        unavailableIsoDates,
    ) {
        // The first matching branch wins: browse mode shows nothing, even during a move or
        // booking.
        when {
            browseOnly -> emptyList()
            // A move session whose targetDay is another date falls through to the later branches.
            moveRescheduleDay != null -> moveRescheduleDay.slots
            calendarMoveActive -> calendarMoveSlotsForDay
            bookingBannerActive -> bookingBannerSlotsForDay
            else -> {
                // Local generation starts from the first anchor work day given by the engine for
                // this date, so suggestions can land on other days; no deferred rule jobs are
                // passed.
                val anchor = ScheduleSuggestionEngine.firstAnchorWorkDay(date, workDays)
                ScheduleSuggestionEngine.generateSuggestions(
                    anchorDate = anchor,
                    workDays = workDays,
                    calendarRegistry = calendarRegistry,
                    profile = profile,
                    jobMinutes = jobDurationMinutes,
                    tripMinutes = tripMinutes,
                    bufferMinutes = bufferMinutes,
                    externalBusy = deviceCalendarBusy,
                    unavailableIsoDates = unavailableIsoDates,
                    deferredRuleJobs = emptyList(),
                )
            }
        }
    }

    // The move picker applies only until a pick is staged. The banner picker is suppressed during
    // a calendar move, so the move wins when both are active.
    val usingCalendarMoveSlotPicker = calendarMoveActive && moveCommittedPick == null
    val usingBookingBannerSlotPicker = bookingBannerActive && !calendarMoveActive
    val compactSlotPickerSheet = usingCalendarMoveSlotPicker || usingBookingBannerSlotPicker
    // Compact pickers read the caller's index; otherwise the local index is used.
    val activeSuggestionIndex = when {
        usingCalendarMoveSlotPicker -> activeMoveSlotIndex
        usingBookingBannerSlotPicker -> activeBookingSlotIndex
        else -> suggestionIndex
    }

    // Only the local index is reset to 0 when durations or the date change, because the
    // regenerated list may differ. Indices owned by the caller are left alone.
    LaunchedEffect(jobDurationMinutes, tripMinutes, bufferMinutes, date, usingCalendarMoveSlotPicker, usingBookingBannerSlotPicker) {
        if (!usingCalendarMoveSlotPicker && !usingBookingBannerSlotPicker) {
            suggestionIndex = 0
        }
    }

    // When the list size changes, the local index is clamped into range, and an empty list gives a
    // max of 0. For example, index 4 with a list shrinking to 3 becomes 2.
    LaunchedEffect(suggestions.size, usingCalendarMoveSlotPicker, usingBookingBannerSlotPicker) {
        val maxIdx = (suggestions.size - 1).coerceAtLeast(0)
        val coerced = suggestionIndex.coerceIn(0, maxIdx)
        if (coerced != suggestionIndex) suggestionIndex = coerced
        // The caller's index is clamped and sent back, but only for a non-empty list, because
        // coerceIn(0, -1) would throw IllegalArgumentException.
        when {
            usingCalendarMoveSlotPicker && suggestions.isNotEmpty() ->
                onMoveSlotIndexChange(activeMoveSlotIndex.coerceIn(0, suggestions.size - 1))
            usingBookingBannerSlotPicker && suggestions.isNotEmpty() ->
                onBookingSlotIndexChange(activeBookingSlotIndex.coerceIn(0, suggestions.size - 1))
        }
    }

    // getOrNull yields null for an empty list or an index not yet clamped, so nothing fails
    // between recomposition and the clamping effect.
    val currentSuggestion = suggestions.getOrNull(activeSuggestionIndex)
    // The suggestion's dayDateString is parsed as an ISO date and may differ from the tapped date;
    // without a suggestion the tapped date is used.
    val highlightDate =
        currentSuggestion?.let { LocalDate.parse(it.dayDateString) } ?: date

    // Tells the caller which date to highlight whenever the suggestion's day or the tapped date
    // changes.
    LaunchedEffect(highlightDate, date) {
        onDetailDateChange(highlightDate)
    }

    // scheduleRegistryRevision is a key so the list is refetched after registry edits even when
    // the same calendarRegistry instance is passed.
    val dayAppsForSuggestion =
        remember(currentSuggestion, scheduleRegistryRevision, calendarRegistry) {
            // Appointments are taken from the suggestion's day, not the tapped day, and sorted by
            // start time.
            currentSuggestion?.let { sug ->
                calendarRegistry.getAppointmentsForDate(sug.dayDateString)
                    .sortedBy { it.startTime }
            } ?: emptyList()
        }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = cardElevated,
    ) {
        // The MutableState holders themselves are passed down rather than their values, so edits
        // made in dayDetailContent trigger the effects above.
        dayDetailContent(
            browseOnly = browseOnly,
            date = date,
            unavailableIsoDates = unavailableIsoDates,
            hiddenDeviceCalendarEventRevision = hiddenDeviceCalendarEventRevision,
            onHiddenDeviceCalendarEvent = onHiddenDeviceCalendarEvent,
            onQuoteScheduleClearedOnDay = onQuoteScheduleClearedOnDay,
            scheduleDeviceCalendarRegistry = scheduleDeviceCalendarRegistry,
            inAppScheduleRevision = inAppScheduleRevision,
            use24HourClock = use24HourClock,
            palette = palette,
            profile = profile,
            onRequestScheduleMoveQuote = onRequestScheduleMoveQuote,
            onRequestScheduleMoveLead = onRequestScheduleMoveLead,
            compactSlotPickerSheet = compactSlotPickerSheet,
            canScheduleJobs = canScheduleJobs,
            isWorkDay = isWorkDay,
            usingCalendarMoveSlotPicker = usingCalendarMoveSlotPicker,
            usingBookingBannerSlotPicker = usingBookingBannerSlotPicker,
            quoteContextId = quoteContextId,
            calendarMoveActive = calendarMoveActive,
            bookingBannerActive = bookingBannerActive,
            showJobDurationControls = showJobDurationControls,
            bookingShowJobDurations = bookingShowJobDurations,
            showMoveJobDurations = showMoveJobDurations,
            moveCommittedPick = moveCommittedPick,
            showRecurrencePicker = showRecurrencePicker,
            onMoveCommittedRecurrenceChange = onMoveCommittedRecurrenceChange,
            onDismissMoveCommitted = onDismissMoveCommitted,
            suggestions = suggestions,
            currentSuggestion = currentSuggestion,
            client = client,
            scheduleQuoteChoices = scheduleQuoteChoices,
            selectedScheduleQuoteId = selectedScheduleQuoteId,
            onSchedule = onSchedule,
            jobDurationMinutes = jobDurationMinutesState,
            onDoneBooking = onDoneBooking,
            onScheduleLeadVisit = onScheduleLeadVisit,
            zone = zone,
            highlightDate = highlightDate,
            infoList = infoList,
            dayAppsForSuggestion = dayAppsForSuggestion,
            tripMinutes = tripMinutesState,
            bufferMinutes = bufferMinutesState,
            recurrenceRule = recurrenceRuleState,
            showCustomRecurrenceDialog = showCustomRecurrenceDialog,
            suggestionIndex = suggestionIndexState,
            onScheduleQuoteChange = onScheduleQuoteChange,
            activeMoveSession = activeMoveSession,
            hosts = hosts,
            pendingInAppBookingUnschedule = pendingInAppBookingUnschedule,
            onLeadVisitScheduleClearedOnDay = onLeadVisitScheduleClearedOnDay,
            requestRemove = requestRemove,
        )
    }

}
