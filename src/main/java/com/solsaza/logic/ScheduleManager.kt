/*
 * Decides whether a day can be booked by checking it against the active days of a replaceable
 * work-week config. validateBooking wraps that check in a Result.
 */
package com.solsaza.logic

import kotlinx.datetime.DayOfWeek

class ScheduleManager(config: WorkWeekConfig = WorkWeekConfig()) {
    var config: WorkWeekConfig = config
        private set

    fun isWorkDay(day: DayOfWeek): Boolean {
        return config.activeDays.contains(day)
    }

    fun updateConfig(newConfig: WorkWeekConfig) {
        config = newConfig
    }
    
    fun validateBooking(day: DayOfWeek): Result<Unit> {
        return if (isWorkDay(day)) {
            Result.success(Unit)
        } else {
            Result.failure(Exception("OPERATOR_OFF_GRID: Selected day is a non-work day."))
        }
    }
}
