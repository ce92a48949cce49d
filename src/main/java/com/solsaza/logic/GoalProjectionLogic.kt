/*
 * Estimates the days to reach a revenue target as the jobs still needed times the days per
 * billable job so far.
 */
package com.solsaza.logic

class GoalProjectionLogic(private val goalLogic: GoalLogic, private val classification: EventClassificationLogic) {
    fun estimateDaysToGoal(target: Double, year: String, dayOfYear: Int, allYearEvents: List<CalendarEvent>): Int {
        val progress = goalLogic.calculateGoalProgress(target, year, allYearEvents)
        val remaining = progress.remaining
        if (remaining <= 0) return 0
        
        // Velocity = Days elapsed in year / Total billable jobs so far
        val billableCount = allYearEvents.count { 
            it.startTime.startsWith(year) && classification.isBillable(it.title)
        }
        val daysElapsed = dayOfYear.coerceAtLeast(1)
        val velocity = if (billableCount > 0) daysElapsed.toDouble() / billableCount else 10.0
        
        // Example: day 100 with 20 billable events gives 5 days per job, so 12 jobs needed yields
        // 60 days; with no billable events, 10 days per job is assumed.
        return Math.ceil(progress.jobsNeeded * velocity).toInt()
    }
}
