/*
 * Summarizes appointments into total, internal and remaining counts plus the internal share as a
 * 0–1 fraction, which is 0 for an empty list.
 */
package com.solsaza.logic.calendar

object SyncDashboardLogic {
    fun calculateSummary(appointments: List<IndAppointment>): SyncSummary {
        val total = appointments.size
        val internal = appointments.count { it.isInternal }
        val system = total - internal

        // Share of internal appointments.
        val percentage = if (total > 0) (internal.toFloat() / total) else 0f

        return SyncSummary(total, internal, system, percentage)
    }
}
