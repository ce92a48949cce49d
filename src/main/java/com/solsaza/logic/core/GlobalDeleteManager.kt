/*
 * Takes a vault safety snapshot before purging an entity, but only deletes client entities.
 */
package com.solsaza.logic.core

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.FileRegistry

object GlobalDeleteManager {
    fun purgeEntity(
        entity: Deletable, 
        fileRegistry: FileRegistry, 
        settings: Map<String, String>,
        clients: List<BusinessClient>
    ) {
        // The snapshot runs first for every type, so if it throws, nothing is deleted.
        VaultManager.createSafetySnapshot(fileRegistry, settings, clients)
        when (entity.type) {
            EntityType.CLIENT -> {
                ClientManager.deleteClient(entity.internalId)
            }
            else -> { /* Other types: snapshot only, nothing deleted */ }
        }
    }
}
