/*
 * Keeps a capped history of timestamped actions as one JSON list under a single registry key. Each
 * append reads the whole stored list, adds one event, trims it and writes it all back.
 */
package com.solsaza.logic

import kotlin.time.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Bounded local event log, stored as JSON via [RegistryManager.saveData] / [RegistryManager.loadData].
 * Only the newest [MAX_EVENTS] entries are kept.
 */
object LocalAuditLog {
    const val STORAGE_KEY = "LOCAL_AUDIT_LOG_V1"
    private const val MAX_EVENTS = 200

    @Serializable
    data class Event(
        val t: Long,
        val action: String,
        val detail: String = "",
    )

    private val json =
        Json {
            prettyPrint = false
            /**
             * Stored events carrying extra fields still decode rather than failing.
             */
            ignoreUnknownKeys = true
        }

    private val listSerializer = ListSerializer(Event.serializer())

    fun append(
        registry: RegistryManager,
        action: String,
        detail: String = "",
    ) {
        val prev =
            try {
                json.decodeFromString(listSerializer, registry.loadData(STORAGE_KEY) ?: "[]")
            } catch (_: Exception) {
                emptyList()
            }
        // The timestamp is in epoch milliseconds.
        val entry = Event(Clock.System.now().toEpochMilliseconds(), action, detail)
        // With 200 events stored, adding one drops the oldest and keeps 200.
        val next = (prev + entry).takeLast(MAX_EVENTS)
        registry.saveData(STORAGE_KEY, json.encodeToString(listSerializer, next))
    }
}
