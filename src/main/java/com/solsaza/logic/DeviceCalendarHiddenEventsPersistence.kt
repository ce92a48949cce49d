/*
 * Keeps the set of hidden device calendar event IDs as a JSON list of strings under one registry
 * key. Loading decodes that list into a set, and hiding an ID reads the set, adds the ID and
 * writes it back.
 */
package com.solsaza.logic

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object DeviceCalendarHiddenEventsPersistence {
    const val STORAGE_KEY = "SCHEDULE_DEVICE_HIDDEN_EVENT_IDS_V1"
    private val json = Json { ignoreUnknownKeys = true }

    fun loadHiddenEventIds(registryManager: RegistryManager): Set<String> {
        val raw = registryManager.loadData(STORAGE_KEY) ?: return emptySet()
        return try {
            json.decodeFromString<List<String>>(raw).toSet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    fun hideDeviceEventId(registryManager: RegistryManager, eventId: String) {
        val id = eventId.trim()
        if (id.isEmpty()) return
        val next = loadHiddenEventIds(registryManager).toMutableSet()
        if (!next.add(id)) return
        registryManager.saveData(STORAGE_KEY, json.encodeToString(next.toList()))
    }
}
