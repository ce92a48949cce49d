package com.solsaza.logic.calendar

/**
 * Transforms raw appointment data into schedules.
 */
object ScheduleGenerator {

    /**
     * Builds a schedule range from the internal appointments, sorted by start time.
     */
    fun createItinerary(allEvents: List<IndAppointment>, rangeTitle: String = "Business Itinerary"): ScheduleRange {
        // Only internal events count toward both the listing and the revenue, so three internal
        // events give 1500.0.
        val internalEvents = allEvents.filter { it.isInternal }.sortedBy { it.startTime }

        // Flat projected value per internal event.
        val projectedRevenue = internalEvents.size * 500.0

        return ScheduleRange(
            title = rangeTitle,
            appointments = internalEvents,
            totalProjectedRevenue = projectedRevenue
        )
    }
}
