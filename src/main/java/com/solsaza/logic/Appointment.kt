package com.solsaza.logic

/**
 * One row on an agenda list. [quoteId] optionally links the row to a quote.
 */
data class Appointment(
    val id: String,
    val title: String,
    val startTime: String,
    val isFromApp: Boolean, // true = N78-Ops, false = Device Calendar
    val quoteId: String? = null
)
