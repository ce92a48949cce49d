/*
 * Checks appointments restored from a backup against the current device calendar before they are
 * written. It counts duplicates with the same systemId and time overlaps, and it adds a warning
 * line for each. Duplicates skip the overlap test, so each restored appointment adds to only one
 * count.
 */
package com.solsaza.logic.core

import com.solsaza.logic.calendar.ConflictEngine
import com.solsaza.logic.calendar.ConflictResult
import com.solsaza.logic.calendar.IndAppointment

object HealthCheckEngine {

    // Pre-Restore Check
    fun runPreRestoreCheck(
        restoredAppointments: List<IndAppointment>,
        currentSystemAppointments: List<IndAppointment>
    ): HealthReport {

        var duplicates = 0
        var conflicts = 0
        val warnings = mutableListOf<String>()

        for (restored in restoredAppointments) {
            // 1. Duplicate identical events
            if (currentSystemAppointments.any { it.systemId == restored.systemId }) {
                duplicates++
                warnings.add("DUPLICATE: ${restored.title} already exists on this device calendar.")
                continue // Skip conflict check for exact duplicates
            }

            // 2. Conflict (Overlap) check against current data
            val durationMins = ((restored.endTime - restored.startTime) / 60_000).coerceAtLeast(1L).toInt()
            // The duration rounds down to whole minutes with a minimum of 1: 90 seconds gives 1
            // minute, and an end before the start also gives 1.
            val overlap = ConflictEngine.checkOverlap(
                proposedStart = restored.startTime,
                proposedDurationMinutes = durationMins,
                existingAppointments = currentSystemAppointments
            )

            // The conflicts count tracks restored appointments that have any overlap, not
            // overlapping pairs; the warning names the single event that checkOverlap reported.
            if (overlap is ConflictResult.Found) {
                conflicts++
                warnings.add("CONFLICT: ${restored.title} overlaps with ${overlap.conflictingEvent.title}")
            }
        }

        // Third argument is true only when no conflicts were found
        return HealthReport(
            duplicates,
            conflicts,
            conflicts == 0,
            warnings
        )
    }
}
