/*
 * Outcomes of booking a lead visit: booked with an optional calendar handoff, a past date carrying
 * its commit, already scheduled so a move is needed, or not allowed.
 */
package com.solsaza.logic.schedule

sealed class ScheduleLeadBookingResult {
    data class Booked(val calendarHandoff: ScheduleCalendarHandoffLead?) : ScheduleLeadBookingResult()
    data class PastDate(val commit: SchedulePastDateCommit.BookLeadVisit) : ScheduleLeadBookingResult()
    data object AlreadyScheduledUseMove : ScheduleLeadBookingResult()
    data object NotAllowed : ScheduleLeadBookingResult()
}
