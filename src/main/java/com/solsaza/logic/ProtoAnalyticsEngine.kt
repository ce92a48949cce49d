/*
 * Measures progress toward a revenue target from the tax engine's gross: percent reached (capped
 * at 100, and 0 for a non-positive target), jobs still needed at the current average job value,
 * and a target date projected from the year-to-date daily rate, which is null once the target is
 * met.
 */
package com.solsaza.logic

import kotlin.math.ceil
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.todayIn

/** Revenue goals and pacing (goal tracking ledger). */
class ProtoAnalyticsEngine(private val taxEngine: ProtoTaxEngine) {

    fun getGoalStatus(
        target: Double,
        events: List<JobEventRecord>,
        quoteMap: Map<String, Double>
    ): GoalStatus {
        val currentGross = taxEngine.grossFromEvents(events, quoteMap)
        val remaining = (target - currentGross).coerceAtLeast(0.0)
        // With no events or no gross yet, an average job value of 500 is assumed.
        val avgJobValue = if (events.isNotEmpty() && currentGross > 0) currentGross / events.size else 500.0
        // E.g. 1,200 remaining at an average job value of 500 needs ceil(2.4) = 3 jobs.
        val jobsNeeded =
            if (remaining > 0) ceil(remaining / avgJobValue).toInt() else 0

        val now = Clock.System.todayIn(TimeZone.currentSystemDefault())
        val startOfYear = LocalDate(now.year, 1, 1)
        val daysElapsed = maxOf(1, startOfYear.daysUntil(now))
        val dailyRate = currentGross / daysElapsed
        // With no gross yet, the estimate is 0 days, so an unmet target is dated today.
        val estDaysToGoal: Long = if (dailyRate > 0) (remaining / dailyRate).toLong() else 0
        val percentage = if (target > 0) {
            (currentGross / target * 100.0).coerceAtMost(100.0)
        } else {
            0.0
        }
        val targetDate = if (remaining <= 0) {
            null
        } else {
            val delta = estDaysToGoal.coerceIn(0L, 1_000_000L)
            // The clamps keep the epoch-day sum within Int range.
            val epoch = (now.toEpochDays() + delta).coerceIn(-2_147_483_648L, 2_147_483_647L).toInt()
            LocalDate.fromEpochDays(epoch)
        }
        return GoalStatus(percentage, jobsNeeded, targetDate)
    }
}
