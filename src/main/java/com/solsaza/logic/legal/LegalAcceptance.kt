/*
 * Stores the accepted disclosure version under one registry key and treats the user as accepted
 * only when it matches the current version.
 */
package com.solsaza.logic.legal

import com.solsaza.logic.ClientManager

object LegalAcceptance {
    const val STORAGE_KEY = "LEGAL_ACCEPTANCE_DISCLOSURE_VERSION"
    const val CURRENT_DISCLOSURE_VERSION = "2" 

    fun isCurrentVersionAccepted(): Boolean {
        // Without a registry manager, acceptance reads as false and recording silently does
        // nothing.
        val registry = ClientManager.registryManager ?: return false
        return registry.loadData(STORAGE_KEY) == CURRENT_DISCLOSURE_VERSION
    }

    fun recordAcceptance() {
        val registry = ClientManager.registryManager ?: return
        registry.saveData(STORAGE_KEY, CURRENT_DISCLOSURE_VERSION)
    }
}
