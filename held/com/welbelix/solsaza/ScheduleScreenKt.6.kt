/*
 * Draws the calendar part of the schedule screen from state that the caller owns and passes in as
 * MutableState holders, which this code both reads and writes. The header's arrows move
 * viewDateState one month at a time, and the switch flips markDaysOffModeState. A tap on a day in
 * MonthGrid goes to handleScheduleCalendarDayTap with the current arguments and all the shared
 * holders, so that handler sees each state's value at the moment of the tap. MonthGrid is drawn
 * from the viewed month, the filter flag and two revision counters, and its values are read during
 * composition.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.textDim
import com.solsaza.logic.CalendarRegistry
import com.solsaza.ui.theme.AppTextSizes
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * Calendar column of the schedule screen: the month header with the
 * "Mark days off" switch, the weekday row and the month grid.
 */
@Composable
private fun ScheduleCalendarColumn(
    calendarWeekStartsOnMonday: Boolean,
    today: LocalDate,
    schedulingWorkDays: Set<DayOfWeek>,
    schedulingUnavailableDates: Set<LocalDate>,
    calendarRegistry: CalendarRegistry,
    indScheduledDates: Set<LocalDate>,
    dataRevision: Int,
    snackbarScope: CoroutineScope,
    deviceCalendarBusyForScheduling: List<*>,
    onQuoteScheduleClearedOnDay: (String, LocalDate) -> Unit,
    onLeadVisitArtifactsOnlyClearedOnDay: (String, LocalDate) -> Unit,
    onScheduled: () -> Unit,
    palette: ScheduleCalendarPalette,
    viewDateState: MutableState<LocalDate>,
    scheduleMovePickState: MutableState<ScheduleMovePick?>,
    scheduleMoveSessionState: MutableState<ScheduleMoveSession?>,
    markDaysOffModeState: MutableState<Boolean>,
    filterManagedOnlyState: MutableState<Boolean>,
    scheduleRegistryRevisionState: MutableIntState,
    unavailableDatesRevisionState: MutableIntState,
    scheduleMonthGridFocusDateState: MutableState<LocalDate?>,
    selectedDateState: MutableState<LocalDate>,
    snackbarHostState: SnackbarHostState,
    pendingPastScheduleCommitState: MutableState<*>,
    pendingCalendarHandoffState: MutableState<ScheduleCalendarHandoff?>,
    scheduleMoveSlotIndexState: MutableIntState,
) {
    // The column fills the width but takes only the height its content needs, so the calendar does
    // not stretch to fill the screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        // These remember blocks have no keys, so each lambda is created once and reads
        // viewDateState.value only when it is invoked. java.time keeps the day of month when it
        // can and otherwise clamps it: 31 Jan plus one month gives the last day of February.
        CalendarHeader(
            viewDateState.value,
            remember { { viewDateState.value = viewDateState.value.minusMonths(1L) } },
            remember { { viewDateState.value = viewDateState.value.plusMonths(1L) } },
            true,
        ) {
            // The switch is locked while a schedule move is being picked or carried out.
            val markDaysOffEnabled =
                scheduleMovePickState.value == null && scheduleMoveSessionState.value == null
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label is only shown in the accent colour when the mode is on and the switch
                // is usable. When a move is in progress, the label is dimmed even if
                // markDaysOffModeState is still true, because disabling the switch does not reset
                // the mode.
                Text(
                    "Mark days off",
                    color = if (markDaysOffModeState.value && markDaysOffEnabled) cobaltPrimary else textDim,
                    fontSize = AppTextSizes.caption,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
                // Modifier.scale shrinks only how the switch is drawn, so the switch still takes
                // up its full unscaled layout size in the row.
                Switch(
                    checked = markDaysOffModeState.value,
                    onCheckedChange = remember<(Boolean) -> Unit> { { markDaysOffModeState.value = it } },
                    modifier = Modifier.scale(0.72f).padding(start = 2.dp),
                    enabled = markDaysOffEnabled
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // The weekday row gets the same week-start flag as MonthGrid below.
        DaysOfWeekHeader(calendarWeekStartsOnMonday)
        Spacer(Modifier.height(4.dp))
        // The tap handler is rebuilt only when one of the listed keys changes. The MutableState
        // holders are not keys because they are passed as objects and their current values are
        // read when a day is tapped.
        val onDayTap = remember(
            schedulingWorkDays,
            snackbarScope,
            schedulingUnavailableDates,
            calendarRegistry,
            deviceCalendarBusyForScheduling,
            today,
            onQuoteScheduleClearedOnDay,
            onLeadVisitArtifactsOnlyClearedOnDay,
            onScheduled,
        ) {
            { day: LocalDate ->
                handleScheduleCalendarDayTap(
                    schedulingWorkDays,
                    snackbarScope,
                    schedulingUnavailableDates,
                    calendarRegistry,
                    deviceCalendarBusyForScheduling,
                    markDaysOffModeState,
                    unavailableDatesRevisionState,
                    scheduleMonthGridFocusDateState,
                    selectedDateState,
                    scheduleMovePickState,
                    scheduleMoveSessionState,
                    snackbarHostState,
                    today,
                    onQuoteScheduleClearedOnDay,
                    onLeadVisitArtifactsOnlyClearedOnDay,
                    onScheduled,
                    pendingPastScheduleCommitState,
                    pendingCalendarHandoffState,
                    scheduleMoveSlotIndexState,
                    viewDateState,
                    day
                )
            }
        }
        // Reading filterManagedOnlyState.value and scheduleRegistryRevisionState.intValue here
        // subscribes this column to them, so a change to either value, such as incrementing the
        // revision counter, recomposes the grid with the new value. When the focus date is null,
        // the selected date is passed in its place.
        MonthGrid(
            viewDateState.value,
            today,
            schedulingWorkDays,
            schedulingUnavailableDates,
            calendarRegistry,
            indScheduledDates,
            filterManagedOnlyState.value,
            dataRevision,
            scheduleRegistryRevisionState.intValue,
            calendarWeekStartsOnMonday,
            onDayTap,
            palette,
            scheduleMonthGridFocusDateState.value ?: selectedDateState.value,
            true
        )
    }
}
