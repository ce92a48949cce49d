/*
 * Builds a fixed registry of four utilities on first access and reports how many of them are
 * operational.
 */
package com.solsaza.core

/** N78-Ops engine — registry of protocol utilities and their status. */
object SolsaZaEngine {
    private val utilityRegistry = mutableMapOf<String, ProtoUtility>()

    /**
     * Runs on first access; entries are keyed by id, so a repeated id replaces the earlier entry.
     */
    init {
        registerUtility("SYSTEM_DIAG", "System Heartbeat & Health")
        registerUtility("DATA_VAULT", "Encrypted Local Asset Storage")
        registerUtility("REGISTRY_ARCHIVE", "Core System Registry")
        registerUtility("COMM_LOG", "Standalone Communications Tracking")
    }

    private fun registerUtility(id: String, description: String) {
        utilityRegistry[id] = ProtoUtility(id, description)
    }

    fun getUtilityManifest(): List<ProtoUtility> = utilityRegistry.values.toList()

    fun getEngineStatus(): String {
        // Counts the entries whose isOperational is true, e.g. 3 of 4 gives MODULES: 3 / 4.
        val operational = utilityRegistry.values.count { it.isOperational }
        return "N78-Ops | STATUS: ONLINE | MODULES: $operational / ${utilityRegistry.size}"
    }
}
