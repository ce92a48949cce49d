package com.solsaza.logic.calendar

/**
 * A titled range of appointments with its projected revenue.
 */
data class ScheduleRange(
    val title: String,
    val appointments: List<IndAppointment>,
    val totalProjectedRevenue: Double
)
