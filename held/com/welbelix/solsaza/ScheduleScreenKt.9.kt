/*
 * Draws one month as a grid of clickable day cells, each colored by its schedule state and
 * outlined to mark today, the selected day or an open work day. Client data is fetched from
 * ClientManager and kept until the persist sequence or either revision counter changes. The same
 * client list and the calendar registry feed a per-month index of muted job dates. Each cell then
 * checks the registry, the individually scheduled dates and the lead visits of every client for
 * its own ISO date. It picks one color and one border from fixed priority chains, and a tap
 * reports the cell's date through onDateClick.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.ScheduleCalendarWeek
import com.welbelix.solsaza.ui.contrastTextOnBackground
import com.welbelix.solsaza.ui.electricCyan
import com.welbelix.solsaza.ui.safetyYellow
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.logic.calendar.ScheduleJobMutedIndex
import com.solsaza.ui.theme.AppTextSizes
import java.time.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toKotlinLocalDate

private val CalendarTodayBorderColor = Color(0xFFFF4444)
/**
 * Border widths for the today and selected outlines, with separate values for the compact grid.
 */
private val CalendarTodayBorderWidth = 0.dp
private val CalendarTodayBorderWidthMini = 0.dp
private val CalendarSelectedBorderWidth = 0.dp
private val CalendarSelectedBorderWidthMini = 0.dp

/**
 * @param compact Kleinere cellen en tekst.
 * @param selectedDate Geselecteerde kalenderdag; teken met gele omlijning.
 */
@Composable
fun MonthGrid(
    date: LocalDate,
    today: LocalDate,
    workDays: Set<Int>,
    unavailableIsoDates: Set<String>,
    calendarRegistry: CalendarRegistry,
    indScheduledDates: Set<String>,
    filterManagedOnly: Boolean,
    dataRevision: Int,
    scheduleRegistryRevision: Int,
    weekStartsOnMonday: Boolean,
    onDateClick: (LocalDate) -> Unit,
    palette: ScheduleCalendarPalette,
    selectedDate: LocalDate? = null,
    compact: Boolean = false
) {
    // Compact mode shrinks the cell height, the gap between cells and the digit size together.
    val cellHeight = if (compact) 36.dp else 44.dp
    val rowGap = if (compact) 2.dp else 4.dp
    val monthDigitTextSize = if (compact) AppTextSizes.caption else AppTextSizes.sm
    // Setting the line height equal to the font size and dropping font padding keeps the digit
    // centred inside a short cell.
    val dayCellTextStyle = TextStyle(
        fontSize = monthDigitTextSize,
        fontWeight = FontWeight.Bold,
        lineHeight = monthDigitTextSize,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    val registryPersistSeq by ClientManager.registryPersistSeqFlow.collectAsState()
    // Reading registryPersistSeqFlow as state recomposes the grid on each registry save, and the
    // remember keys then refetch the client list.
    val allClients = remember(registryPersistSeq, dataRevision, scheduleRegistryRevision) {
        ClientManager.getAllClients()
    }
    // Computed once per month and reused by every cell; allClients is one of the keys, so a
    // refetched client list also recomputes the muted dates.
    val jobMutedDatesThisMonth = remember(
        date.year,
        date.monthValue,
        dataRevision,
        scheduleRegistryRevision,
        filterManagedOnly,
        allClients
    ) {
        ScheduleJobMutedIndex.mutedDateKeysForMonth(
            date.year,
            date.monthValue,
            date.lengthOfMonth(),
            allClients,
            calendarRegistry,
            filterManagedOnly
        )
    }
    val first = date.withDayOfMonth(1)
    // The number of empty cells before day 1 depends on whether the week starts on Monday.
    val leadingBlanks = ScheduleCalendarWeek.leadingBlankDays(first, weekStartsOnMonday)

    val totalCells = leadingBlanks + date.lengthOfMonth()
    // This rounds up to whole weeks. With 3 leading blanks and 31 days, totalCells is 34 and rows
    // is (34 + 6) / 7 = 5.
    val rows = (totalCells + 6) / 7

    Column(
        modifier = Modifier.fillMaxWidth().wrapContentHeight(),
        verticalArrangement = Arrangement.spacedBy(rowGap),
        horizontalAlignment = Alignment.Start
    ) {
        for (row in 0 until rows) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(rowGap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                for (col in 0 until 7) {
                    val cellIndex = row * 7 + col
                    // Cells before the first day or after the last day are weighted empty boxes,
                    // so the seven columns stay aligned.
                    if (cellIndex < leadingBlanks || cellIndex >= totalCells) {
                        Box(Modifier.weight(1f).height(cellHeight))
                    } else {
                        // With 3 leading blanks, cell index 10 maps to day 10 - 3 + 1 = 8.
                        val dayNum = cellIndex - leadingBlanks + 1
                        val cellDate = date.withDayOfMonth(dayNum)
                        // isoDayNumber runs from 1 for Monday to 7 for Sunday, so workDays must
                        // hold numbers in that range.
                        val isWorkDay = workDays.contains(cellDate.toKotlinLocalDate().dayOfWeek.isoDayNumber)
                        val isoDate = cellDate.toString()
                        val isHoliday = unavailableIsoDates.contains(isoDate)
                        val apps = calendarRegistry.getAppointmentsForDate(isoDate)
                        val managed = calendarRegistry.getManagedEventsForDate(isoDate)
                        // With the managed-only filter, only managed events count as an app job;
                        // otherwise any appointment that reports isFromApp counts.
                        val hasApp = if (filterManagedOnly) {
                            managed.isNotEmpty()
                        } else {
                            apps.any { it.isFromApp() }
                        }
                        val hasInd = indScheduledDates.contains(isoDate)
                        val isActualJob = hasApp || hasInd
                        val hasJobInCellForMute = hasApp || hasInd
                        // A date is shown as muted only when the cell has a job and the month's
                        // muted index also contains that date.
                        val isJobMuted = hasJobInCellForMute && jobMutedDatesThisMonth.contains(isoDate)
                        // Lead visits are only checked when there is no job, by testing each lead
                        // client's visit date and recurrence rule against this date.
                        val isLead = !isActualJob && allClients.any {
                            it.isLead() && ScheduleRecurrence.isOccurrenceOnDate(it.leadVisitDate, it.leadVisitRecurrenceRule, isoDate)
                        }
                        // Maintenance means there are appointments on the date, yet none of them
                        // counts as an app job, none is individually scheduled and no lead visit
                        // falls on it. It is never shown under the managed-only filter.
                        val isMaint = !filterManagedOnly && apps.isNotEmpty() && !hasApp && !hasInd && !isLead

                        // The first matching branch wins. For example, a holiday that also has a
                        // lead visit is colored as a lead, and a holiday on a non-work day with
                        // nothing scheduled is shown as unavailable rather than as non-work.
                        val finalColor = when {
                            isActualJob && isJobMuted -> palette.jobMuted
                            isActualJob -> palette.job
                            isLead -> palette.lead
                            isMaint -> palette.maint
                            isHoliday && !isActualJob -> palette.unavailable
                            !isWorkDay -> palette.nonWorkMuted
                            else -> palette.open
                        }

                        // Marks work days that have nothing scheduled and are not holidays. The
                        // cyan outline only appears when the cell is neither today nor selected.
                        val plainOpenBorderCyan = isWorkDay &&
                            !isActualJob &&
                            !isLead &&
                            !isMaint &&
                            !isHoliday
                        val isToday = cellDate == today
                        val isSelected = cellDate == selectedDate
                        val cellShape = RoundedCornerShape(4.dp)
                        val tw = if (compact) CalendarTodayBorderWidthMini else CalendarTodayBorderWidth
                        val sw = if (compact) CalendarSelectedBorderWidthMini else CalendarSelectedBorderWidth
                        val baseCellMod =
                            Modifier
                                .weight(1f)
                                .height(cellHeight)
                                .background(finalColor, cellShape)

                        val todayRing = CalendarTodayBorderColor
                        // When a cell is both today and selected, it gets the today ring rather
                        // than the yellow selection ring.
                        val cellMod =
                            when {
                                isToday && isSelected ->
                                    baseCellMod.border(width = tw, color = todayRing, shape = cellShape)
                                isSelected ->
                                    baseCellMod.border(
                                        width = sw,
                                        color = safetyYellow,
                                        shape = cellShape
                                    )
                                isToday ->
                                    baseCellMod.border(width = tw, color = todayRing, shape = cellShape)
                                plainOpenBorderCyan ->
                                    baseCellMod.border(
                                        width = 1.dp,
                                        color = electricCyan.copy(alpha = 0.42f),
                                        shape = cellShape
                                    )
                                else -> baseCellMod
                            }

                        // The click lambda is remembered per callback and date, so the same
                        // instance is reused across recompositions.
                        val onDateClickFn = remember(onDateClick, cellDate) { { onDateClick(cellDate) } }
                        Box(
                            modifier = cellMod.clickable(onClick = onDateClickFn),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = dayNum.toString(),
                                color = finalColor.contrastTextOnBackground(),
                                style = dayCellTextStyle
                            )
                        }
                    }
                }
            }
        }
    }
}
