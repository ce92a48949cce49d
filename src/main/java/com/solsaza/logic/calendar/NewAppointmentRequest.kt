package com.solsaza.logic.calendar

/**
 * Parameters for creating a local app calendar appointment.
 */
data class NewAppointmentRequest(
    val title: String,
    val description: String,
    /** Unix timestamp of the appointment start. */
    val startTimeMillis: Long,
    val durationMinutes: Int,
    val internalId: String,
    /** Recurrence rule; null = single occurrence. */
    val recurrenceRule: String? = null
)
