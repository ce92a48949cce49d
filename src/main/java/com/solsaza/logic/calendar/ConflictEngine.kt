package com.solsaza.logic.calendar

object ConflictEngine {

    /**
     * Checks if a proposed time overlaps with any mapped IndAppointments.
     * Returns the first found conflict, or ConflictResult.None if clean.
     */
    fun checkOverlap(
        proposedStart: Long,
        proposedDurationMinutes: Int,
        existingAppointments: List<IndAppointment>
    ): ConflictResult {

        // Minutes are converted to milliseconds: 45 minutes from start 0 gives proposedEnd
        // 2,700,000.
        val proposedEnd = proposedStart + (proposedDurationMinutes * 60 * 1000L)

        // Find the first event that overlaps in time
        val conflict = existingAppointments.firstOrNull { appt ->
            // If new start is before the existing end, AND new end is after the existing start, they overlap.
            proposedStart < appt.endTime && proposedEnd > appt.startTime
        }

        // The overlap test is strict, so an event ending exactly at proposedStart is no conflict.
        // Only the first match in list order is reported.
        return if (conflict != null) {
            val isBusinessConflict = conflict.isInternal
            ConflictResult.Found(conflict, isBusinessConflict)
        } else {
            ConflictResult.None
        }
    }

    /**
     * Lists each appointment that overlaps another within the week once, in order of first
     * detection. An event overlapping nothing never appears.
     */
    fun findConflictsInWindow(
        windowStart: Long,
        existingAppointments: List<IndAppointment>
    ): List<ConflictResult.Found> {
        // 7 days is 604,800,000 ms; the L suffix keeps the product in Long.
        val oneWeekInMillis = 7 * 24 * 60 * 60 * 1000L
        val weekEnd = windowStart + oneWeekInMillis

        // 1. Keep only events starting within the one-week window
        val weekEvents = existingAppointments.filter {
            // Both ends are inclusive, so a start exactly at weekEnd is kept. Events starting
            // before windowStart are dropped even if they run into the window.
            it.startTime in windowStart..weekEnd
        }

        // 2. Find overlapping pairs
        val overlappingAppointments = mutableListOf<IndAppointment>()

        // Each unordered pair is compared once.
        for (i in 0 until weekEvents.size) {
            for (j in i + 1 until weekEvents.size) {
                val eventA = weekEvents[i]
                val eventB = weekEvents[j]

                // Standard interval overlap math
                if (eventA.startTime < eventB.endTime && eventA.endTime > eventB.startTime) {
                    // The contains checks keep each appointment listed only once.
                    if (!overlappingAppointments.contains(eventA)) overlappingAppointments.add(eventA)
                    if (!overlappingAppointments.contains(eventB)) overlappingAppointments.add(eventB)
                }
            }
        }

        // 3. Map to ConflictResult.Found and return
        return overlappingAppointments.map { appt ->
            ConflictResult.Found(
                conflictingEvent = appt,
                isInternalConflict = appt.isInternal
            )
        }
    }
}
