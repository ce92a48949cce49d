package com.solsaza.logic.calendar

/**
 * isInternal drives both itinerary filtering and the internal/system split in summaries.
 */
data class IndAppointment(
    val title: String,
    val startTime: Long,      // Unix Timestamp
    val endTime: Long,        // Unix Timestamp
    val isInternal: Boolean,  // true for App-created, false for Mirrored
    val systemId: String,     // Unique ID for Nivo OS references
    val allDay: Boolean = false
)
