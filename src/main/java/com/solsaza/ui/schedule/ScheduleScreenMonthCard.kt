/*
 * Draws the schedule screen's compact month calendar as a bordered, elevated card. It stacks a
 * month header with previous/next navigation and a "Mark days off" toggle, then a weekday header
 * row, then the month grid. The card keeps no state of its own: every value and callback passes
 * straight through from the caller to the header, the switch or the grid.
 */
package com.solsaza.ui.schedule

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.logic.CalendarRegistry
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

import kotlinx.datetime.LocalDate

/**
 * dataRevision and scheduleRegistryRevision are never read here and are only forwarded to
 * MonthGrid, as are the date sets, the registry, filterManagedOnly, palette and selectedDate.
 */
@Composable
internal fun ScheduleScreenMonthCard(
    viewDate: LocalDate,
    today: LocalDate,
    schedulingWorkDays: Set<Int>,
    schedulingUnavailableDates: Set<String>,
    calendarRegistry: CalendarRegistry,
    indScheduledDates: Set<String>,
    filterManagedOnly: Boolean,
    dataRevision: Int,
    scheduleRegistryRevision: Int,
    calendarWeekStartsOnMonday: Boolean,
    markDaysOffMode: Boolean,
    markDaysOffEnabled: Boolean,
    onMarkDaysOffModeChange: (Boolean) -> Unit,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    onDateClick: (LocalDate) -> Unit,
    palette: ScheduleCalendarPalette,
    selectedDate: LocalDate?
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, cardStroke)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The trailing lambda is CalendarHeader's slot content, so the toggle row appears
            // inside the header next to the month navigation; compact is true here and for
            // MonthGrid.
            CalendarHeader(
                viewDate = viewDate,
                onPreviousMonth = onPreviousMonth,
                onNextMonth = onNextMonth,
                compact = true
            ) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label turns cobaltPrimary only when the mode is on and the switch is
                    // enabled. If the mode stays true while markDaysOffEnabled is false, the label
                    // is dimmed even though the switch still shows checked.
                    val labelColor = if (markDaysOffMode && markDaysOffEnabled) cobaltPrimary else textDim
                    Text(
                        text = "Mark days off",
                        color = labelColor,
                        fontSize = AppTextSizes.caption,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                    // The switch is controlled: checked mirrors markDaysOffMode, so it only moves
                    // when the caller updates that value from onMarkDaysOffModeChange.
                    // scale(0.72f) shrinks only how the switch is drawn, so it still takes its
                    // full layout size.
                    Switch(
                        checked = markDaysOffMode,
                        onCheckedChange = onMarkDaysOffModeChange,
                        modifier = Modifier
                            .scale(0.72f)
                            .padding(start = 2.dp),
                        enabled = markDaysOffEnabled
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // The same calendarWeekStartsOnMonday flag goes to the grid below, which keeps the
            // weekday labels lined up with the grid's columns.
            DaysOfWeekHeader(
                weekStartsOnMonday = calendarWeekStartsOnMonday
            )
            Spacer(Modifier.height(4.dp))
            // Every tap on a day goes to onDateClick, including taps made while mark-days-off mode
            // is on.
            MonthGrid(
                date = viewDate,
                today = today,
                workDays = schedulingWorkDays,
                unavailableIsoDates = schedulingUnavailableDates,
                calendarRegistry = calendarRegistry,
                indScheduledDates = indScheduledDates,
                filterManagedOnly = filterManagedOnly,
                dataRevision = dataRevision,
                scheduleRegistryRevision = scheduleRegistryRevision,
                weekStartsOnMonday = calendarWeekStartsOnMonday,
                onDateClick = onDateClick,
                palette = palette,
                selectedDate = selectedDate,
                compact = true
            )
        }
    }
}
