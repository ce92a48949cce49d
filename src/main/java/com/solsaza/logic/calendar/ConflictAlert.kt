/*
 * Pairs a business event with the event blocking it and a severity.
 */
package com.solsaza.logic.calendar

data class ConflictAlert(
    val businessEvent: IndAppointment,
    val blockingEvent: IndAppointment,
    val severity: ConflictSeverity
)
