/*
 * Stores removed events as a JSON list under one key and replays them onto a calendar registry.
 * Each row matches an event by date, start time and title.
 */
package com.solsaza.logic

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Removed-only overlay: suppress events.
 */
object ScheduleOverlayPersistence {

    private const val KEY = "SCHEDULE_OVERLAY_REMOVED_V1"
    const val STORAGE_KEY: String = KEY

    @Serializable
    data class RemovedRow(
        val date: String,
        val startTime: String,
        val title: String
    )

    /**
     * Stored rows with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun loadRemoved(registryManager: RegistryManager): List<RemovedRow> {
        // A missing key and text that fails to decode both yield an empty list.
        val raw = registryManager.loadData(KEY) ?: return emptyList()
        return try {
            json.decodeFromString(ListSerializer(RemovedRow.serializer()), raw)
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun applyRemovedToRegistry(calendarRegistry: CalendarRegistry, registryManager: RegistryManager) {
        loadRemoved(registryManager).forEach { r ->
            calendarRegistry.removeAppointment(r.date, r.startTime, r.title)
        }
    }

    /**
     * Reads the stored list, appends the row and writes the whole list back. If an identical row
     * is already stored, nothing is written.
     */
    fun persistRemoval(registryManager: RegistryManager, date: String, startTime: String, title: String) {
        val current = loadRemoved(registryManager).toMutableList()
        val row = RemovedRow(date, startTime, title)
        if (current.none { it.date == row.date && it.startTime == row.startTime && it.title == row.title }) {
            current.add(row)
            registryManager.saveData(
                KEY,
                json.encodeToString(ListSerializer(RemovedRow.serializer()), current)
            )
        }
    }
}
