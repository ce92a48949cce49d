package com.solsaza.logic.core

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.calendar.IndAppointment

/**
 * Extracts scheduled work from a **backup file** so [HealthCheckEngine] can compare
 * incoming appointments against current ones.
 */
object RestoreHealthProbe {

    /**
     * Two hours is used for quotes with a missing, zero or negative duration.
     */
    private const val DEFAULT_DURATION_MINUTES = 120

    /**
     * One [IndAppointment] per quote that has a scheduled start; a missing or non-positive
     * duration falls back to [DEFAULT_DURATION_MINUTES].
     *
     * The appointment **title** is `"JOB: " + clientName`.
     * When [Quote.clientName] is blank, falls back to [Quote.quoteId]
     * so the title never degenerates to a bare prefix.
     */
    fun appointmentsFromBackupClients(clients: List<BusinessClient>): List<IndAppointment> =
        buildList {
            clients.forEach { client ->
                client.quotes.forEach { q ->
                    val start = q.scheduledStartEpochMillis ?: return@forEach
                    val minutes = q.scheduledDurationMinutes?.takeIf { it > 0 } ?: DEFAULT_DURATION_MINUTES
                    // The Long literal keeps the product out of Int range. Example: 90 minutes
                    // gives end = start + 5,400,000 ms.
                    val end = start + minutes * 60_000L
                    val labelName = when {
                        q.clientName.isNotBlank() -> q.clientName
                        else -> q.quoteId
                    }
                    add(
                        IndAppointment(
                            title = "JOB: $labelName",
                            startTime = start,
                            endTime = end,
                            isInternal = true,
                            systemId = "restore:${q.quoteId}",
                        )
                    )
                }
            }
        }
}
