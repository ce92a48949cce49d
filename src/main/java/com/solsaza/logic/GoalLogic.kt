/*
 * Compares a revenue target with the year's gross revenue to give the remaining amount, the
 * percent reached capped at 100, and the jobs still needed.
 */
package com.solsaza.logic

class GoalLogic(private val ytdRegistry: YTDReportRegistry) {
    fun calculateGoalProgress(target: Double, year: String, allYearEvents: List<CalendarEvent>): GoalSummary {
        val ytd = ytdRegistry.getYTDSummary(year, allYearEvents)
        val currentAmount = ytd.grossRevenue.amountAsDouble
        val remaining = (target - currentAmount).coerceAtLeast(0.0)
        
        // jobs needed = ceil(remaining / average job value), or 0 when the goal is reached
        val avgJobValue = if (ytd.jobCount > 0 && currentAmount > 0) currentAmount / ytd.jobCount else 500.0 // Default fallback
        // Example: a target of 10000 with 4000 earned over 8 jobs gives an average of 500 and 6000
        // remaining, so 12 jobs; with no jobs or no revenue the average is 500.
        val jobsNeeded = if (remaining > 0) Math.ceil(remaining / avgJobValue).toInt() else 0
        
        return GoalSummary(
            target = target,
            current = currentAmount,
            remaining = remaining,
            jobsNeeded = jobsNeeded,
            percentComplete = if (target > 0) (currentAmount / target * 100).coerceAtMost(100.0) else 0.0
        )
    }
}
