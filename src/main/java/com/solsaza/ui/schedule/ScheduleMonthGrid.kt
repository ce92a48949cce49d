/*
 * Draws the month calendar used for scheduling: a theme-aware colour palette, a legend swatch, a
 * title row with month arrows, a weekday letter row and the day grid. MonthGrid places leading
 * blanks, then for each day combines the registry's appointments and managed events, the caller's
 * date sets and the client list into flags. It picks one background colour from those flags in a
 * fixed priority order and adds a border for today, the selection or an open work day. The client
 * list and the muted-date keys are cached with remember, keyed on revision counters and a client
 * registry flow, so callers must change dataRevision or scheduleRegistryRevision for registry
 * edits to show. Per-day registry lookups and the lead scan run again on every recomposition.
 */
package com.solsaza.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solsaza.core.OpsDates
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.logic.calendar.ScheduleJobMutedIndex
import com.solsaza.ui.AppTheme
import com.solsaza.ui.ThemeManager
import com.solsaza.ui.contrastTextOnBackground
import com.solsaza.ui.electricCyan
import com.solsaza.ui.graphiteText
import com.solsaza.ui.safetyYellow
import com.solsaza.ui.successGreen
import com.solsaza.ui.textDim
import com.solsaza.ui.ScheduleCalendarWeek
import com.solsaza.ui.theme.AppTextSizes

import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

/**
 * Used for both the today border and the today-and-selected border, so today always shows this
 * colour over the yellow selection colour.
 */
private val CalendarTodayBorderColor = Color(0xFFFF4444)
private val CalendarTodayBorderWidth = 4.dp
private val CalendarTodayBorderWidthMini = 3.dp
private val CalendarSelectedBorderWidth = 4.dp
private val CalendarSelectedBorderWidthMini = 3.dp

/**
 * Builds the calendar palette. Three fills switch between two fixed colours depending on whether
 * the theme is CARBON_DARK, and the others come from theme values or constants.
 */
@Composable
fun rememberScheduleCalendarPalette(): ScheduleCalendarPalette {
    val currentTheme = ThemeManager.currentTheme
    val job = successGreen
    val lead = electricCyan
    // The off-day colour follows the Material error colour of the current scheme.
    val off = MaterialTheme.colorScheme.error
    val openFill = if (currentTheme == AppTheme.CARBON_DARK) {
        Color(0xFF334155)
    } else {
        Color(0xFF64748B)
    }
    val maint = Color(0xFFEA580C)
    val nonWorkFill = if (currentTheme == AppTheme.CARBON_DARK) {
        Color(0xFF7F1D1D)
    } else {
        Color(0xFFFECACA)
    }
    val unavailable = if (currentTheme == AppTheme.CARBON_DARK) {
        Color(0xFF4A3550)
    } else {
        Color(0xFFE9D5FF)
    }
    // Same hue as the job colour at 52% opacity, so muted job days read as a faded job colour.
    val jobMuted = job.copy(alpha = 0.52f)
    // Keyed on the theme and each derived colour so a theme switch rebuilds the palette. maint is
    // a constant and needs no key. Arguments are positional, so their order must match the
    // constructor's parameter order.
    return remember(currentTheme, job, jobMuted, lead, off, openFill, nonWorkFill, unavailable) {
        ScheduleCalendarPalette(
            job,
            jobMuted,
            lead,
            maint,
            openFill,
            off,
            nonWorkFill,
            unavailable,
        )
    }
}

/**
 * One legend entry: a 12dp rounded swatch in the given colour, then the label in dim text.
 */
@Composable
fun LegendItem(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(color, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(6.dp))
        Text(label, color = textDim, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Title row for a month: the title text from OpsDates.monthYearTitle, an optional middle slot,
 * then previous and next arrows. Compact mode uses a smaller title, caps the height at 44dp
 * instead of 56dp and shrinks each arrow button to 36dp.
 */
@Composable
fun CalendarHeader(
    viewDate: LocalDate,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    compact: Boolean = false,
    centerContent: (@Composable () -> Unit)? = null,
) {
    val titleSize = if (compact) AppTextSizes.button else AppTextSizes.lg
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(max = if (compact) 44.dp else 56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = OpsDates.monthYearTitle(viewDate),
            color = graphiteText,
            fontSize = titleSize,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(end = 4.dp),
        )
        // The middle slot or spacer takes all remaining width, which pushes the arrows to the
        // right edge whether or not centerContent is given.
        if (centerContent != null) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                centerContent()
            }
        } else {
            Spacer(Modifier.weight(1f))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = onPreviousMonth,
                modifier = Modifier.then(if (compact) Modifier.height(36.dp).width(36.dp) else Modifier),
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = "Prev",
                    tint = graphiteText,
                )
            }
            IconButton(
                onClick = onNextMonth,
                modifier = Modifier.then(if (compact) Modifier.height(36.dp).width(36.dp) else Modifier),
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "Next",
                    tint = graphiteText,
                )
            }
        }
    }
}

/**
 * Weekday letter row. Each label takes weight(1f), giving seven equal columns like the grid cells.
 * The order comes from ScheduleCalendarWeek for the chosen week start.
 */
@Composable
fun DaysOfWeekHeader(weekStartsOnMonday: Boolean = false) {
    // A line height equal to the font size keeps the letters tight inside the 22dp height cap.
    val headerStyle = TextStyle(
        fontSize = AppTextSizes.sm,
        fontWeight = FontWeight.Bold,
        lineHeight = AppTextSizes.sm,
    )
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(max = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ScheduleCalendarWeek.weekdayLetterLabels(weekStartsOnMonday).forEach { day ->
            Text(
                day,
                modifier = Modifier.weight(1f),
                color = textDim,
                textAlign = TextAlign.Center,
                style = headerStyle,
            )
        }
    }
}

/**
 * Day grid for the month of date. Each day cell is clickable and reports its LocalDate through
 * onDateClick. Blank slots before and after the days are not clickable.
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
    compact: Boolean = false,
) {
    val id = date
    val cellH = if (compact) 36.dp else 44.dp
    val gap = if (compact) 2.dp else 4.dp
    val dayFontSize = if (compact) AppTextSizes.caption else AppTextSizes.sm
    val dayCellStyle = TextStyle(fontSize = dayFontSize, fontWeight = FontWeight.Bold, lineHeight = dayFontSize)

    // Collecting this flow recomposes the grid when it emits, and its value is a remember key, so
    // getAllClients runs again after a registry persist.
    val clientsSnapshot by ClientManager.registryPersistSeqFlow.collectAsState()
    val allClients = remember(clientsSnapshot, dataRevision, scheduleRegistryRevision) { ClientManager.getAllClients() }
    // Computed once per month and key set rather than once per cell. Its result feeds isJobMuted,
    // which only matters on days that already have a job.
    val mutedMonthKeys = remember(
        id.year,
        id.monthNumber,
        dataRevision,
        scheduleRegistryRevision,
        filterManagedOnly,
        allClients,
    ) {
        ScheduleJobMutedIndex.mutedDateKeysForMonth(
            id.year,
            id.monthNumber,
            OpsDates.daysInMonth(id),
            allClients,
            calendarRegistry,
            filterManagedOnly,
        )
    }
    val firstOfMonth = OpsDates.firstOfMonth(id)
    // Worked example: with offset 3 and a 31-day month, totalSlots is 34 and semanas is (34 + 6) /
    // 7 = 5 rows.
    val offset = ScheduleCalendarWeek.leadingBlankDays(firstOfMonth, weekStartsOnMonday)
    val dias = OpsDates.daysInMonth(id)
    val totalSlots = offset + dias
    // Number of week rows needed to hold the blanks plus all days.
    val semanas = (totalSlots + 6) / 7

    Column(
        modifier = Modifier.fillMaxWidth().wrapContentHeight(),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        repeat(semanas) { fila ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(gap),
            ) {
                repeat(7) { columna ->
                    val slotIndex = fila * 7 + columna
                    // Slots from offset up to totalSlots - 1 hold days. With offset 3, slot 3 is
                    // day 1 and slot 33 is day 31. Every other slot renders as a blank.
                    if (slotIndex in offset until totalSlots) {
                        val diaNumero = slotIndex - offset + 1
                        val fechaActual = LocalDate(id.year, id.month, diaNumero)
                        // workDays must hold ISO day numbers, where 1 is Monday and 7 is Sunday.
                        val isWorkDay = workDays.contains(fechaActual.dayOfWeek.isoDayNumber)
                        // LocalDate.toString gives the ISO yyyy-MM-dd form. This string is the
                        // lookup key for the registry, the caller's sets and the muted keys, so
                        // all of them must use the same format.
                        val fechaStr = fechaActual.toString()
                        val isUnavailableDay = fechaStr in unavailableIsoDates
                        val citasDelDia = calendarRegistry.getAppointmentsForDate(fechaStr)
                        val eventosDeAppEnCalendario = calendarRegistry.getManagedEventsForDate(fechaStr)
                        // With filterManagedOnly on, only managed events count as app jobs.
                        // Otherwise, any appointment flagged isFromApp counts.
                        val hasApp = if (filterManagedOnly) eventosDeAppEnCalendario.isNotEmpty()
                        else citasDelDia.any { it.isFromApp }
                        val hasInd = fechaStr in indScheduledDates
                        val hasJob = hasApp || hasInd
                        val isJobMuted = hasJob && fechaStr in mutedMonthKeys
                        // Checked only when the day has no job, and it scans every client for a
                        // lead visit recurring on this date.
                        val isLead = !hasJob && allClients.any {
                            it.isLead &&
                                ScheduleRecurrence.isOccurrenceOnDate(
                                    it.leadVisitDate,
                                    it.leadVisitRecurrenceRule,
                                    fechaStr,
                                )
                        }
                        // Appointments that are not app jobs, independent schedules or leads count
                        // as manual maintenance. This never applies in managed-only mode.
                        val hasManualMaint = !filterManagedOnly &&
                            citasDelDia.isNotEmpty() &&
                            !hasApp &&
                            !hasInd &&
                            !isLead
                        // Priority order: job colours beat lead, then maintenance, then
                        // unavailable, then non-work day, then open. For example, a non-work day
                        // that has a job still shows the job colour.
                        val bgColor = when {
                            hasJob && isJobMuted -> palette.jobMuted
                            hasJob -> palette.job
                            isLead -> palette.lead
                            hasManualMaint -> palette.maint
                            isUnavailableDay && !hasJob -> palette.unavailable
                            !isWorkDay -> palette.nonWorkMuted
                            else -> palette.open
                        }
                        // The faint cyan rim marks only plain open work days, so it never appears
                        // on coloured cells.
                        val showOpenGlowRim = isWorkDay && !hasJob && !isLead && !hasManualMaint && !isUnavailableDay
                        val isToday = fechaActual == today
                        val isSelected = fechaActual == selectedDate
                        val cellShape = RoundedCornerShape(4.dp)
                        val borderW = if (compact) CalendarTodayBorderWidthMini else CalendarTodayBorderWidth
                        val selW = if (compact) CalendarSelectedBorderWidthMini else CalendarSelectedBorderWidth
                        // Only one border is applied. Today wins over the selection, then the
                        // selection, then the open-day rim. The two today cases draw the same
                        // border.
                        val boxTail = when {
                            isToday && isSelected -> Modifier.border(borderW, CalendarTodayBorderColor, cellShape)
                            isSelected -> Modifier.border(selW, safetyYellow, cellShape)
                            isToday -> Modifier.border(borderW, CalendarTodayBorderColor, cellShape)
                            showOpenGlowRim ->
                                Modifier.border(1.dp, electricCyan.copy(alpha = 0.42f), cellShape)
                            else -> Modifier
                        }
                        // The border is chained after the background so it draws over the fill,
                        // and both use the same rounded shape.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(cellH)
                                .background(bgColor, cellShape)
                                .then(boxTail)
                                .clickable(
                                    onClick = { onDateClick(fechaActual) },
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The day number's colour is derived from the chosen background, so it
                            // follows whatever fill the priority rules picked.
                            Text(
                                diaNumero.toString(),
                                color = contrastTextOnBackground(bgColor),
                                style = dayCellStyle,
                            )
                        }
                    } else {
                        // An empty weighted box keeps the column width, so the days stay aligned
                        // under the weekday letters.
                        Box(Modifier.weight(1f).height(cellH))
                    }
                }
            }
        }
    }
}
