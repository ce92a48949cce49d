/*
 * Holds the figures GoalLogic computes for a revenue target.
 */
package com.solsaza.logic

data class GoalSummary(
    val target: Double,
    val current: Double,
    val remaining: Double,
    val jobsNeeded: Int,
    val percentComplete: Double
)
