package com.solsaza.logic

// Represents a raw event returned from the calendar provider
data class CalendarEvent(
    val title: String,
    val startTime: String,   // ISO8601 formatted; the first 10 characters are the date
    val id: String? = null,  // Provider Event ID
    val description: String? = null,
    val quoteId: String? = null
)
