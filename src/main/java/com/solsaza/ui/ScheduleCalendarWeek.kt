package com.solsaza.ui

import com.solsaza.core.OpsDates
import kotlinx.datetime.LocalDate

/**
 * Leading blank cells before day 1 of the visible month given week-start preference.
 */
object ScheduleCalendarWeek {

    /**
     * Both methods delegate to OpsDates with the same flag. Pass the same weekStartsOnMonday to
     * each so blank cells line up with the column letters.
     */
    fun leadingBlankDays(
        firstOfMonth: LocalDate,
        weekStartsOnMonday: Boolean
    ): Int {
        return OpsDates.leadingBlankDaysForMonthGrid(firstOfMonth, weekStartsOnMonday)
    }

    /** Weekday column labels (single letter), matching [leadingBlankDays] orientation. */
    fun weekdayLetterLabels(weekStartsOnMonday: Boolean): List<String> {
        return OpsDates.weekdayLetterLabels(weekStartsOnMonday)
    }
}
