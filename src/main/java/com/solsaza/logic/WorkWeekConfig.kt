/*
 * Holds a work-week setting: which weekdays are active (Monday to Friday by default) and start and
 * end times kept as text.
 */
package com.solsaza.logic

import kotlinx.datetime.DayOfWeek

data class WorkWeekConfig(
    val activeDays: Set<DayOfWeek> = setOf(
        DayOfWeek.MONDAY,
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY,
        DayOfWeek.FRIDAY,
    ),
    val startTime: String = "09:00",
    val endTime: String = "17:00",
)
