/*
 * Holds a month's gross quoted total plus job and task counts.
 */
package com.solsaza.logic

data class MonthlySummaryData(
    val grossQuoted: Double,
    val acceptedJobsCount: Int,
    val personalTasksCount: Int,
)
