/*
 * Lays out the schedule screen's body as one column: an optional banner for booking a focused
 * quote, an optional banner for moving a booking, the month calendar card, and a scrollable lower
 * area. When a day is selected, the lower area shows that day's detail, with callbacks that book
 * quotes or lead visits, start move picks and bump revision counters. With no day selected, it
 * shows a filter switch, a colour legend and the upcoming events of the viewed month. The banners,
 * the month card and the detail all read and write the same MutableState holders passed in, so a
 * change made in one part recomposes the others. Revision integers serve as remember keys, so the
 * derived event lists are rebuilt whenever a counter is incremented.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.EventCard
import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.electricCyan
import com.welbelix.solsaza.ui.safetyYellow
import com.welbelix.solsaza.ui.textDim
import com.solsaza.logic.Appointment
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.RegistryManager
import com.solsaza.ui.theme.AppTextSizes
import kotlinx.coroutines.CoroutineScope
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Scaffold body of the schedule screen: booking and move banners, the month calendar card,
 * and below it either the selected day's detail or the filter row, legend and upcoming list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ScheduleScreenBody(
    padding: PaddingValues,
    client: BusinessClient?,
    focusQuoteId: String?,
    scheduleBrowseOnly: Boolean,
    onExitBookingMode: () -> Unit,
    scheduleMoveSessionState: MutableState<ScheduleMoveSession?>,
    scheduleMovePickState: MutableState<ScheduleMovePick?>,
    pendingUnscheduleFromMovePickState: MutableState<Boolean>,
    scheduleMonthGridFocusDateState: MutableState<LocalDate?>,
    selectedDateState: MutableState<LocalDate?>,
    today: LocalDate,
    onQuoteScheduleClearedOnDay: (String, String) -> Unit,
    schedulingWorkDays: Set<DayOfWeek>,
    snackbarScope: CoroutineScope,
    onLeadVisitArtifactsOnlyClearedOnDay: (String, String) -> Unit,
    onScheduled: () -> Unit,
    scheduleMoveSlotIndexState: MutableIntState,
    pendingPastScheduleCommitState: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    pendingCalendarHandoffState: MutableState<Boolean>,
    calendarWeekStartsOnMonday: Boolean,
    schedulingUnavailableDates: Set<LocalDate>,
    calendarRegistry: CalendarRegistry,
    indScheduledDates: Set<String>,
    dataRevision: Int,
    deviceCalendarBusyForScheduling: List<Appointment>,
    palette: ScheduleCalendarPalette,
    viewDateState: MutableState<LocalDate>,
    markDaysOffModeState: MutableState<Boolean>,
    filterManagedOnlyState: MutableState<Boolean>,
    scheduleRegistryRevisionState: MutableIntState,
    unavailableDatesRevisionState: MutableIntState,
    selectedDayHasIndSchedule: Boolean,
    use24HourClock: Boolean,
    selectedScheduleQuoteIdState: MutableState<String?>,
    onNavigateToDashboardSchedule: () -> Unit,
    removeScheduleListing: (String, String) -> Unit,
    onLeadVisitScheduleClearedOnDay: (String, String) -> Unit,
    scheduleOverlayRegistry: RegistryManager,
    registryPersistSeqState: State<Int>,
    hiddenDeviceCalendarEventRevisionState: MutableIntState,
    showFilterManagedHelpState: MutableState<Boolean>,
) {
    // The scaffold padding is applied before the extra 8 by 4 dp inset, so all content stays clear
    // of the scaffold bars and then gets its own margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // The booking banner needs all three conditions: a client, a quote to focus and a screen
        // not in browse-only mode. If any fails, the banner and its 6 dp spacer are both skipped.
        if (client != null && focusQuoteId != null && !scheduleBrowseOnly) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = cardElevated,
                border = BorderStroke(1.dp, electricCyan.copy(alpha = 0.45f)),
            ) {
                // The banner gets the move, pick, grid-focus and selection holders directly, so
                // anything it writes there is seen by the month card and the day detail on the
                // next recomposition.
                BookingFocusBanner(
                    focusQuoteId,
                    onExitBookingMode,
                    scheduleMoveSessionState,
                    scheduleMovePickState,
                    pendingUnscheduleFromMovePickState,
                    scheduleMonthGridFocusDateState,
                    selectedDateState,
                )
            }
            Spacer(Modifier.height(6.dp))
        }
        // This banner shows while either a pick or a move session is non-null. The two start-move
        // callbacks further down set a pick and clear the session, so the banner stays up across
        // that switch.
        if (scheduleMovePickState.value != null || scheduleMoveSessionState.value != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = cardElevated,
                border = BorderStroke(1.dp, safetyYellow.copy(alpha = 0.55f)),
            ) {
                // The banner shares the slot index, pending-commit and calendar-handoff holders
                // with the month card and the day detail, so a move can be carried through from
                // any of the three places.
                MovePickBanner(
                    scheduleMovePickState,
                    scheduleMoveSessionState,
                    today,
                    onQuoteScheduleClearedOnDay,
                    schedulingWorkDays,
                    snackbarScope,
                    onLeadVisitArtifactsOnlyClearedOnDay,
                    onScheduled,
                    pendingUnscheduleFromMovePickState,
                    scheduleMoveSlotIndexState,
                    pendingPastScheduleCommitState,
                    snackbarHostState,
                    pendingCalendarHandoffState,
                    scheduleMonthGridFocusDateState,
                    selectedDateState,
                )
            }
            Spacer(Modifier.height(6.dp))
        }
        // The calendar card is always shown, whatever the selection or banners, with larger 12 dp
        // corners and a 2 dp shadow to set it off from the banners.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            shadowElevation = 2.dp,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            // This card shares viewDate, selectedDate and grid-focus holders with the lower area.
            // When a day is selected in it, selectedDateState becomes non-null and the lower area
            // switches from the upcoming list to the day detail.
            ScheduleMonthCard(
                calendarWeekStartsOnMonday,
                today,
                schedulingWorkDays,
                schedulingUnavailableDates,
                calendarRegistry,
                indScheduledDates,
                dataRevision,
                snackbarScope,
                deviceCalendarBusyForScheduling,
                onQuoteScheduleClearedOnDay,
                onLeadVisitArtifactsOnlyClearedOnDay,
                onScheduled,
                palette,
                viewDateState,
                scheduleMovePickState,
                scheduleMoveSessionState,
                markDaysOffModeState,
                filterManagedOnlyState,
                scheduleRegistryRevisionState,
                unavailableDatesRevisionState,
                scheduleMonthGridFocusDateState,
                selectedDateState,
                snackbarHostState,
                pendingPastScheduleCommitState,
                pendingCalendarHandoffState,
                scheduleMoveSlotIndexState,
            )
        }
        // weight(1f) gives this area all the height left after the banners and card.
        // verticalScroll lets a long detail or upcoming list scroll inside that space while the
        // calendar card stays in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            if (selectedDateState.value != null) {
                // The checked value is copied into a local, so the detail gets one fixed date for
                // this composition.
                val date = selectedDateState.value!!
                val registryPersistSeq = registryPersistSeqState.value
                // dayInfos is rebuilt only when one of these keys changes. The revision counters
                // let other code force a rebuild by incrementing them, as the hide callback below
                // does with scheduleRegistryRevision.
                val dayInfos = remember(
                    client?.id,
                    selectedDateState.value,
                    filterManagedOnlyState.value,
                    selectedDayHasIndSchedule,
                    calendarRegistry,
                    scheduleRegistryRevisionState.intValue,
                    registryPersistSeqState.value,
                    use24HourClock,
                    dataRevision,
                ) {
                    // Without a client, the detail gets an empty list instead of registry entries.
                    if (client == null) {
                        emptyList()
                    } else {
                        // LocalDate.toString gives the ISO year-month-day form, the same string
                        // key the upcoming list below uses for registry lookups.
                        scheduleDayInfoListForDetail(
                            selectedDateState.value!!.toString(),
                            calendarRegistry,
                            filterManagedOnlyState.value,
                            selectedDayHasIndSchedule,
                            use24HourClock,
                        )
                    }
                }
                // Approved quotes that still have no scheduled date.
                val approvedQuotes = client?.quotes
                    ?.filter { it.isApproved && it.scheduledDate.isNullOrBlank() }
                    ?: emptyList()
                // These holders are read here, during composition, so this composable is
                // subscribed to them; incrementing any of them recomposes the detail with the new
                // plain values.
                val selectedScheduleQuoteId = selectedScheduleQuoteIdState.value
                val scheduleRegistryRevision = scheduleRegistryRevisionState.intValue
                val hiddenDeviceCalendarEventRevision = hiddenDeviceCalendarEventRevisionState.intValue
                val scheduleMoveSession = scheduleMoveSessionState.value
                val scheduleMoveSlotIndex = scheduleMoveSlotIndexState.intValue
                // The arguments are positional and must match DayDetailInline's parameter order;
                // the lambdas in between are its callbacks for booking, completion, grid taps,
                // hiding events and starting moves.
                DayDetailInline(
                    date,
                    today,
                    focusQuoteId,
                    client,
                    scheduleBrowseOnly,
                    schedulingWorkDays,
                    schedulingUnavailableDates,
                    registryPersistSeq,
                    dayInfos,
                    approvedQuotes,
                    selectedScheduleQuoteId,
                    { selectedScheduleQuoteIdState.value = it },
                    { scheduledDate: LocalDate, quoteId: String, startMillis: Long, durationMinutes: Int, rrule: String? ->
                        val c = client
                        // The quote-booking callback returns false when there is no client.
                        // Otherwise it returns the result of scheduleQuoteAtSlot, called with the
                        // client's id, the quote id, the date, the start in epoch millis, the
                        // duration in minutes and an optional recurrence rule.
                        c != null && scheduleQuoteAtSlot(
                            schedulingWorkDays,
                            today,
                            snackbarScope,
                            pendingPastScheduleCommitState,
                            snackbarHostState,
                            pendingCalendarHandoffState,
                            c.id,
                            quoteId,
                            scheduledDate,
                            startMillis,
                            durationMinutes,
                            rrule,
                        )
                    },
                    { scheduledDate: LocalDate, startMillis: Long, durationMinutes: Int, rrule: String? ->
                        val c = client
                        // Lead visits are booked only for clients flagged isLead. The
                        // short-circuiting && skips scheduleLeadVisitAtSlot and returns false for
                        // a null client or a non-lead.
                        c != null && c.isLead && scheduleLeadVisitAtSlot(
                            schedulingWorkDays,
                            today,
                            snackbarScope,
                            pendingPastScheduleCommitState,
                            snackbarHostState,
                            pendingCalendarHandoffState,
                            c.id,
                            scheduledDate,
                            startMillis,
                            durationMinutes,
                            rrule,
                        )
                    },
                    palette,
                    {
                        // This runs once a booking has been persisted and hands the scheduled and
                        // dashboard-navigation callbacks, plus the handoff, grid-focus and
                        // selection holders, to completeClientDayBookingAfterPersist.
                        completeClientDayBookingAfterPersist(
                            onScheduled,
                            onNavigateToDashboardSchedule,
                            pendingCalendarHandoffState,
                            scheduleMonthGridFocusDateState,
                            selectedDateState,
                        )
                    },
                    calendarRegistry,
                    scheduleRegistryRevision,
                    removeScheduleListing,
                    deviceCalendarBusyForScheduling,
                    onLeadVisitScheduleClearedOnDay,
                    onQuoteScheduleClearedOnDay,
                    use24HourClock,
                    calendarWeekStartsOnMonday,
                    { gridDay: LocalDate ->
                        // Tapping the selected day again clears the grid focus.
                        scheduleMonthGridFocusDateState.value =
                            if (gridDay != selectedDateState.value) gridDay else null
                        // Month and year are both compared, so the same month in another year
                        // still counts as different. Tapping a day outside the viewed month moves
                        // the view to the first of that day's month; tapping a day in the same
                        // month leaves the view alone.
                        if (gridDay.month != viewDateState.value.month || gridDay.year != viewDateState.value.year) {
                            viewDateState.value = gridDay.withDayOfMonth(1)
                        }
                    },
                    hiddenDeviceCalendarEventRevision,
                    {
                        // Hiding a device calendar event bumps two counters: the hidden-event
                        // revision passed to the detail, and the schedule registry revision that
                        // keys both dayInfos and upcoming, so both lists are rebuilt.
                        hiddenDeviceCalendarEventRevisionState.intValue =
                            hiddenDeviceCalendarEventRevisionState.intValue + 1
                        scheduleRegistryRevisionState.intValue = scheduleRegistryRevisionState.intValue + 1
                    },
                    scheduleOverlayRegistry,
                    { cid: String, qid: String ->
                        scheduleMovePickState.value = ScheduleMovePick.QuoteJob(cid, qid)
                        // Starting a quote-job move sets the pick, drops any running session and
                        // resets the slot index to 0, so the new move starts from the first slot;
                        // the non-null pick makes the move banner appear.
                        scheduleMoveSessionState.value = null
                        scheduleMoveSlotIndexState.intValue = 0
                    },
                    { cid: String ->
                        scheduleMovePickState.value = ScheduleMovePick.LeadVisit(cid)
                        // A lead-visit move follows the same reset as a quote move, but the pick
                        // carries only the client id.
                        scheduleMoveSessionState.value = null
                        scheduleMoveSlotIndexState.intValue = 0
                    },
                    scheduleMoveSession,
                    scheduleMoveSlotIndex,
                )
            } else {
                Spacer(Modifier.height(6.dp))
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The outer row pushes the label group and the switch apart; the inner row
                    // takes the remaining width minus 8 dp, so a long label wraps instead of
                    // pushing the switch off screen.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(
                                "Show only jobs from this app",
                                modifier = Modifier.weight(1f),
                                color = cobaltPrimary,
                                fontSize = AppTextSizes.sm,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The info button only sets the help flag to true; nothing in this
                            // composable sets it back.
                            IconButton(
                                onClick = { showFilterManagedHelpState.value = true },
                                modifier = Modifier.size(36.dp),
                            ) {
                                Icon(Icons.Outlined.Info, contentDescription = null)
                            }
                        }
                        // filterManagedOnlyState is a remember key for both dayInfos and upcoming,
                        // so toggling the switch recomputes whichever list is showing. The switch
                        // is drawn at 70 percent size.
                        Switch(
                            checked = filterManagedOnlyState.value,
                            onCheckedChange = { filterManagedOnlyState.value = it },
                            modifier = Modifier.scale(0.7f),
                        )
                    }
                }
                // FlowRow wraps legend entries onto further lines when the width runs out, with 12
                // dp spacers between entries and 4 dp between lines.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each label is paired with a palette colour; the Personal entry uses
                    // palette.maint.
                    LegendItem("Job", palette.job)
                    Spacer(Modifier.width(12.dp))
                    LegendItem("Lead visit", palette.lead)
                    Spacer(Modifier.width(12.dp))
                    LegendItem("Personal", palette.maint)
                    Spacer(Modifier.width(12.dp))
                    LegendItem("Work day", palette.open)
                    Spacer(Modifier.width(12.dp))
                    LegendItem("Non-work day", palette.nonWorkMuted)
                    Spacer(Modifier.width(12.dp))
                    LegendItem("Unavailable", palette.unavailable)
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "Upcoming",
                    color = cobaltPrimary,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                // Events from today to the end of the viewed month.
                val upcoming = remember(
                    viewDateState.value,
                    filterManagedOnlyState.value,
                    today,
                    indScheduledDates,
                    scheduleRegistryRevisionState.intValue,
                    calendarRegistry,
                    registryPersistSeqState.value,
                    dataRevision,
                ) {
                    // Pairs of day and appointment are collected one day at a time over the whole
                    // viewed month.
                    val items = ArrayList<Pair<LocalDate, Appointment>>()
                    // lengthOfMonth covers 28 to 31 days, leap years included, and withDayOfMonth
                    // keeps viewDate's month and year whatever its current day.
                    val lengthOfMonth = viewDateState.value.lengthOfMonth()
                    for (dayOfMonth in 1..lengthOfMonth) {
                        val day = viewDateState.value.withDayOfMonth(dayOfMonth)
                        // Today itself is included. If the viewed month is wholly in the past the
                        // list ends up empty; if it is wholly in the future every day is scanned.
                        if (day >= today) {
                            val ymd = day.toString()
                            // With the filter on, only managed events are listed. A day with none
                            // that still appears in indScheduledDates gets one placeholder
                            // appointment with a fixed title, so it is not dropped from the list.
                            val events = if (filterManagedOnlyState.value) {
                                val managed = calendarRegistry.getManagedEventsForDate(ymd)
                                if (managed.isEmpty()) {
                                    if (ymd in indScheduledDates) {
                                        listOf(Appointment("", "Job scheduled in this app", ymd, true))
                                    } else {
                                        emptyList()
                                    }
                                } else {
                                    managed
                                }
                            } else {
                                // With the filter off, every appointment the registry holds for
                                // that date is listed.
                                calendarRegistry.getAppointmentsForDate(ymd)
                            }
                            for (appointment in events) {
                                items.add(day to appointment)
                            }
                        }
                    }
                    // Days were already added in ascending order; sortedBy is stable, so
                    // appointments on the same day keep the order the registry returned.
                    items.sortedBy { it.first }
                }
                // An empty list, whether from a past month or from no events, shows a single dim
                // message in place of cards.
                if (upcoming.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text("No upcoming events.", color = textDim, fontSize = AppTextSizes.sm)
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        for ((day, appointment) in upcoming) {
                            // Each card shows the day and the appointment title; tapping it passes
                            // the day, the grid-focus holder and the selection holder to
                            // focusUpcomingDay.
                            EventCard(day, appointment.title) {
                                focusUpcomingDay(day, scheduleMonthGridFocusDateState, selectedDateState)
                            }
                        }
                    }
                }
            }
        }
    }
}
