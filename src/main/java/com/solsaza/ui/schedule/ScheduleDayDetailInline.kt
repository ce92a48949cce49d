/*
 * Draws the detail panel for one selected day: a title, an optional move banner, the day's in-app
 * entries, the app-tagged device calendar events, and the booking banner and form when not
 * browse-only. The day's entries come from ScheduleStore.dayDisplayExcluding and are split into
 * horizontally scrolling all-day chips and timed cards. Every delete control goes through
 * SafetyActionOrchestrator. It passes a date-and-entry pair to requestRemove, and
 * removeDayDetailListing runs only after the user confirms. Nearly all state belongs to the caller
 * and arrives as values and callbacks. When a committed move pick exists, an AutoRescheduleBanner
 * is drawn below the panel.
 */
package com.solsaza.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsaza.core.OpsDates
import com.solsaza.logic.Appointment
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.logic.schedule.ScheduleMovePick
import com.solsaza.logic.schedule.ScheduleMoveSession
import com.solsaza.ui.SafetyActionOrchestrator
import kotlinx.datetime.LocalDate

/** Text and icon colors of the day panel, drawn over the dark schedule backdrop. */
private val TextColor = Color.White
/**
 * Tint of the Move text buttons and the delete icons on timed entry cards, over the dark panel.
 */
private val AccentColor = Color(0xFF22D3EE)

/**
 * Stateless panel for one day. browseOnly hides the whole booking section. quoteContextId is left
 * out of the listed entries because it is the quote being booked. The revision integers are passed
 * in only so they can serve as remember keys. Move-related parameters feed the move banner and the
 * committed-move banner. Booking-related parameters feed AvailableSlotScheduleBanner and
 * ScheduleBookingForm. Callbacks with empty defaults make those actions no-ops when the caller
 * omits them.
 */
@Composable
fun DayDetailInline(
    date: LocalDate,
    today: LocalDate,
    quoteContextId: String? = null,
    client: BusinessClient?,
    browseOnly: Boolean = false,
    workDays: Set<Int>,
    unavailableIsoDates: Set<String> = emptySet(),
    inAppScheduleRevision: Int = 0,
    infoList: List<String>,
    scheduleQuoteChoices: List<Quote>,
    selectedScheduleQuoteId: String?,
    onScheduleQuoteChange: (String) -> Unit,
    onSchedule: (LocalDate, String, Long, Int, String?) -> Boolean,
    onScheduleLeadVisit: (LocalDate, Long, Int, String?) -> Boolean,
    palette: ScheduleCalendarPalette,
    onDoneBooking: () -> Unit,
    calendarRegistry: CalendarRegistry,
    scheduleRegistryRevision: Int = 0,
    onRemoveScheduleListing: (LocalDate, Appointment) -> Unit = { _, _ -> },
    deviceCalendarBusy: List<IndAppointment> = emptyList(),
    onLeadVisitScheduleClearedOnDay: (LocalDate, String) -> Unit = { _, _ -> },
    onQuoteScheduleClearedOnDay: (LocalDate, String) -> Unit = { _, _ -> },
    use24HourClock: Boolean = false,
    weekStartsOnMonday: Boolean = false,
    onDetailDateChange: ((LocalDate) -> Unit)? = null,
    hiddenDeviceCalendarEventRevision: Int = 0,
    onHiddenDeviceCalendarEvent: () -> Unit = {},
    scheduleDeviceCalendarRegistry: RegistryManager,
    onRequestScheduleMoveQuote: ((String, String) -> Unit)? = null,
    onRequestScheduleMoveLead: ((String) -> Unit)? = null,
    activeMoveSession: ScheduleMoveSession? = null,
    activeMoveSlotIndex: Int = 0,
    onMoveSlotIndexChange: (Int) -> Unit = {},
    onConfirmRescheduleMove: () -> Boolean = { false },
    calendarMoveActive: Boolean = false,
    calendarMoveSlotsForDay: List<ScheduleSuggestionEngine.ScheduleSuggestion> = emptyList(),
    bookingBannerActive: Boolean = false,
    bookingBannerSlotsForDay: List<ScheduleSuggestionEngine.ScheduleSuggestion> = emptyList(),
    activeBookingSlotIndex: Int = 0,
    onBookingSlotIndexChange: (Int) -> Unit = {},
    bookingShowJobDurations: Boolean = false,
    bookingJobDurationMinutes: Int = 60,
    bookingTripMinutes: Int = 0,
    bookingBufferMinutes: Int = 0,
    onBookingScheduleParamsChange: (Int, Int, Int) -> Unit = { _, _, _ -> },
    bookingRecurrenceRule: String? = null,
    onBookingRecurrenceChange: (String?) -> Unit = {},
    moveCommittedPick: ScheduleMovePick? = null,
    showMoveJobDurations: Boolean = false,
    moveJobDurationMinutes: Int = 60,
    moveTripMinutes: Int = 0,
    moveBufferMinutes: Int = 0,
    onMoveScheduleParamsChange: (Int, Int, Int) -> Unit = { _, _, _ -> },
    onMoveCommittedRecurrenceChange: (String?) -> Unit = {},
    onDismissMoveCommitted: () -> Unit = {},
) {
    // The orchestrator holds the pending removal as a Pair of day and entry. Its confirm handler
    // unpacks the pair and hands removeDayDetailListing the listing-removal callback and both
    // cleared-on-day callbacks. Nothing is removed until the user accepts the dialog, whose
    // message says device calendar events are kept.
    SafetyActionOrchestrator<Pair<LocalDate, DayDetailAppointment>>(
        onConfirm = { candidate -> removeDayDetailListing(candidate.first, candidate.second, onRemoveScheduleListing, onQuoteScheduleClearedOnDay, onLeadVisitScheduleClearedOnDay) },
        confirmTitle = "Remove from schedule?",
        confirmMessage = {
            "Remove this event from the internal schedule? This does not delete device calendar events."
        },
    ) { requestRemove ->
        val legacyLeadIds = remember(date, unavailableIsoDates) {
            // Entity ids parsed out of the unavailable-dates set and excluded from the day list.
            // They are recomputed only when the date or that set changes.
            ScheduleStore.parseHardClearedEntityIds(unavailableIsoDates)
        }
        // Entries for the day, leaving out the quote being booked and hard-cleared leads.
        val dayExtras = remember(date, quoteContextId, inAppScheduleRevision, legacyLeadIds, calendarRegistry, deviceCalendarBusy, scheduleRegistryRevision, hiddenDeviceCalendarEventRevision) {
            // Because the registry is read inside remember, changes to its contents show up only
            // when a key changes. Bumping inAppScheduleRevision, scheduleRegistryRevision or
            // hiddenDeviceCalendarEventRevision is what forces a fresh query. Members are looked
            // up by date.toString(), the ISO form of the LocalDate, for example 2024-03-07.
            ScheduleStore.dayDisplayExcluding(
                date = date,
                excludeQuoteId = quoteContextId,
                legacyExcludeLeadIds = legacyLeadIds,
                members = calendarRegistry.getAppointmentsForDate(date.toString()),
                deviceBusyEvents = deviceCalendarBusy,
            )
        }
        // Human-readable day title, shared by both title variants below.
        val selectedDateLabel = OpsDates.longWeekdayDateTitle(date)
        // Only calendarMoveActive decides whether the move banner shows. activeMoveSession may
        // still be null while the banner is shown, so the instruction text below has a fallback.
        val shouldShowMoveBanner = calendarMoveActive
        Box(
            Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White.copy(alpha = 0.16f))
                .border(1.dp, Color.White.copy(alpha = 0.32f), RoundedCornerShape(16.dp)),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            ) {
                // Browse mode titles the panel as events, and booking mode titles it as available
                // slots, for the same date.
                Text(
                    if (browseOnly) "📅 Events on $selectedDateLabel" else "📅 Available Slots for $selectedDateLabel",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The move banner sits above the entry lists so the pinned slot stays visible
                // while the user looks at the day's existing entries.
                if (shouldShowMoveBanner) {
                    Spacer(Modifier.height(8.dp))
                    MovePinnedSlotCalendarBanner(
                        session = activeMoveSession,
                        activeIndex = activeMoveSlotIndex,
                        onIndexChange = onMoveSlotIndexChange,
                        workDays = workDays,
                        suggestions = calendarMoveSlotsForDay,
                        selectedDate = date,
                        use24HourClock = use24HourClock,
                    )
                    Spacer(Modifier.height(16.dp))
                    // With a live session, the instruction is built for this date by
                    // currentMoveInstruction. Otherwise a fixed hint tells the user to pick a time
                    // and lock it via the banner.
                    Text(
                        if (activeMoveSession != null) currentMoveInstruction(activeMoveSession, date) else "Pick an open time below, then use the pinned banner to lock the new slot.",
                        color = TextColor.copy(0.8f),
                        fontSize = 11.sp,
                        fontStyle = FontStyle.Italic,
                    )
                }
                Spacer(Modifier.height(16.dp))
                // The empty-state text appears only when the day has no entries and no booking
                // banner is active. With the banner active and no entries, this section draws
                // nothing.
                if (dayExtras.isEmpty() && !bookingBannerActive) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "No events yet for this day.",
                        color = TextColor.copy(0.84f),
                        fontSize = 12.sp,
                        fontStyle = FontStyle.Normal,
                    )
                } else if (dayExtras.isNotEmpty()) {
                    // The two filters are complements, so each entry lands in exactly one list,
                    // whether all-day chips or timed cards, and keeps its original order.
                    val allDayExtras = dayExtras.filter { isAllDayAppointmentForDetail(it) }
                    val timedExtras = dayExtras.filter { !isAllDayAppointmentForDetail(it) }
                    if (allDayExtras.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Row(
                            Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(
                                "📅 All Day Events",
                                color = TextColor.copy(0.92f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // Each row has its own rememberScrollState, so scrolling the chip row does
                        // not move the timed row.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Chip removal goes through the same confirmation as the timed cards'
                            // delete button.
                            allDayExtras.forEach { extra ->
                                AllDayEventChip(
                                    title = extra.title,
                                    accentColor = accentColorForAppointment(extra, palette),
                                    onRemove = { requestRemove(date to extra) },
                                )
                            }
                        }
                    }
                    if (timedExtras.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Row(
                            Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(
                                "⏰ Timed Events",
                                color = TextColor.copy(0.92f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            timedExtras.forEach { extra ->
                                val accent = accentColorForAppointment(extra, palette)
                                // Cards have a fixed 280 dp width so several fit side by side in
                                // the scrolling row. Title length affects only line count, not
                                // width.
                                Box(
                                    Modifier
                                        .width(280.dp)
                                        .padding(vertical = 4.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(accent.copy(alpha = 0.16f))
                                        .border(1.dp, accent.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                                        .padding(horizontal = 10.dp, vertical = 5.dp),
                                ) {
                                    // A negative span is clamped to 0 minutes. Minutes become
                                    // milliseconds for formatDurationHhmm, for example 90 minutes
                                    // gives 5,400,000 ms.
                                    val durationMin = appointmentDurationMinutesDetail(extra.startTime, extra.endTime).coerceAtLeast(0)
                                    val durationLabel = formatDurationHhmm(durationMin * 60_000L)
                                    // A missing start time falls back to 0:00 here, but listTime
                                    // below is then null, so that fallback is never shown.
                                    val startHour24 = extra.startTime?.hour ?: 0
                                    val startMin = extra.startTime?.minute ?: 0
                                    val startLabel = if (use24HourClock) {
                                        "${startHour24.toString().padStart(2, '0')}:${startMin.toString().padStart(2, '0')}"
                                    } else {
                                        // Converts to a 12-hour clock. For example, 13 gives 1 and
                                        // 0 gives 12, while 12 stays 12.
                                        val startHour12 = when {
                                            startHour24 > 12 -> startHour24 - 12
                                            startHour24 == 0 -> 12
                                            else -> startHour24
                                        }
                                        // Hours 12 through 23 are PM. So 12:30 renders as
                                        // "12:30PM" and 0:05 as "12:05AM", with no space before
                                        // the suffix.
                                        val startSuffix = if (startHour24 >= 12) "PM" else "AM"
                                        "$startHour12:${startMin.toString().padStart(2, '0')}${startSuffix}"
                                    }
                                    // The time line shows only for entries with a start time, for
                                    // example "9:05AM (01:30)".
                                    val listTime = if (extra.startTime != null) {
                                        "$startLabel ($durationLabel)"
                                    } else {
                                        null
                                    }
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(10.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Column(Modifier.weight(1f)) {
                                            Text(
                                                extra.title,
                                                color = TextColor.copy(0.95f),
                                                fontSize = 14.sp,
                                                fontWeight = FontWeight.Bold,
                                                maxLines = 2,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                            if (!listTime.isNullOrBlank()) {
                                                Text(
                                                    listTime,
                                                    color = TextColor.copy(0.85f),
                                                    fontSize = 12.sp,
                                                    fontWeight = FontWeight.Medium,
                                                )
                                            }
                                        }
                                        // In-app jobs and lead visits can also be moved to another
                                        // slot from here.
                                        val moveQuote = extra.moveQuote
                                        val moveLeadClientId = extra.moveLeadClientId
                                        // A quote move wins over a lead move when an entry carries
                                        // both. No Move button appears if the matching callback is
                                        // null. The quote pair's two strings are passed in order
                                        // to the callback.
                                        if (moveQuote != null && onRequestScheduleMoveQuote != null) {
                                            TextButton(onClick = { onRequestScheduleMoveQuote(moveQuote.first, moveQuote.second) }) {
                                                Text("Move", color = AccentColor, fontSize = 12.sp)
                                            }
                                        } else if (moveLeadClientId != null && onRequestScheduleMoveLead != null) {
                                            TextButton(onClick = { onRequestScheduleMoveLead(moveLeadClientId) }) {
                                                Text("Move", color = AccentColor, fontSize = 12.sp)
                                            }
                                        }
                                        // Every timed card gets a delete button whether or not it
                                        // can be moved, and pressing it opens the confirmation
                                        // rather than removing directly.
                                        IconButton(
                                            onClick = { requestRemove(date to extra) },
                                        ) {
                                            Icon(
                                                Icons.Default.Delete,
                                                contentDescription = "Delete event",
                                                tint = AccentColor,
                                                modifier = Modifier.size(20.dp),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // App-tagged device calendar events of the day, with Remove, Delete and Open.
                ScheduleDeviceCalendarEventsBlock(
                    date = date,
                    hiddenDeviceCalendarEventRevision = hiddenDeviceCalendarEventRevision,
                    onHiddenDeviceCalendarEvent = onHiddenDeviceCalendarEvent,
                    onQuoteScheduleClearedOnDay = onQuoteScheduleClearedOnDay,
                    registryManager = scheduleDeviceCalendarRegistry,
                    use24HourClock = use24HourClock,
                )
                // Device calendar events above are shown in both modes. The booking banner and
                // form appear only when booking is allowed.
                if (!browseOnly) {
                    if (bookingBannerActive) {
                        // Lets the user step through the suggested slots for this day. The chosen
                        // index is reported back through onBookingSlotIndexChange and fed back in
                        // as activeBookingSlotIndex.
                        AvailableSlotScheduleBanner(
                            activeIndex = activeBookingSlotIndex,
                            onIndexChange = onBookingSlotIndexChange,
                            workDays = workDays,
                            suggestions = bookingBannerSlotsForDay,
                            selectedDate = date,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Tap the banner to choose a day, then press Done.",
                            color = TextColor.copy(0.7f),
                            fontSize = 10.sp,
                            fontStyle = FontStyle.Italic,
                        )
                    }
                    // The slot passed is the suggestion at the active index, or null if the index
                    // is out of range. For example, index 3 with two suggestions gives null, so
                    // the form must cope with having no slot.
                    ScheduleBookingForm(
                        date = date,
                        quoteContextId = quoteContextId,
                        client = client,
                        infoList = infoList,
                        scheduleQuoteChoices = scheduleQuoteChoices,
                        selectedScheduleQuoteId = selectedScheduleQuoteId,
                        onScheduleQuoteChange = onScheduleQuoteChange,
                        onSchedule = onSchedule,
                        onScheduleLeadVisit = onScheduleLeadVisit,
                        onDoneBooking = onDoneBooking,
                        palette = palette,
                        showJobDurations = bookingShowJobDurations,
                        jobDurationMinutes = bookingJobDurationMinutes,
                        tripMinutes = bookingTripMinutes,
                        bufferMinutes = bookingBufferMinutes,
                        onScheduleParamsChange = onBookingScheduleParamsChange,
                        recurrenceRule = bookingRecurrenceRule,
                        onRecurrenceChange = onBookingRecurrenceChange,
                        slot = bookingBannerSlotsForDay.getOrNull(activeBookingSlotIndex),
                    )
                }
            }
        }
        // Drawn inside the orchestrator content but outside the panel Box, so it appears below the
        // panel rather than inside its rounded border.
        if (moveCommittedPick != null) {
            AutoRescheduleBanner(
                pick = moveCommittedPick,
                showJobDurations = showMoveJobDurations,
                jobDurationMinutes = moveJobDurationMinutes,
                tripMinutes = moveTripMinutes,
                bufferMinutes = moveBufferMinutes,
                onScheduleParamsChange = onMoveScheduleParamsChange,
                onRecurrenceChange = onMoveCommittedRecurrenceChange,
                onCancel = onDismissMoveCommitted,
            )
        }
    }
}
