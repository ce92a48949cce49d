/*
 * Holds goal percent, jobs left and an optional projected achievement date.
 */
package com.solsaza.logic

import kotlinx.datetime.LocalDate

data class GoalStatus(
    val progressPercent: Double,
    val jobsToGoal: Int,
    val projectedAchievementDate: LocalDate?
)
