/*
 * Possible outcomes of booking a quote: refused, already scheduled so a move applies, held as a
 * pending past-date commit, or booked with an optional calendar handoff.
 */
package com.solsaza.logic.schedule

sealed class ScheduleQuoteBookingResult {
    data object NotAllowed : ScheduleQuoteBookingResult()
    data object AlreadyScheduledUseMove : ScheduleQuoteBookingResult()
    data class PastDate(val commit: SchedulePastDateCommit.BookQuoteJob) : ScheduleQuoteBookingResult()
    data class Booked(val calendarHandoff: ScheduleCalendarHandoffQuote?) : ScheduleQuoteBookingResult()
}
