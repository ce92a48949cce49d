package com.solsaza.ui.host

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry

object ShellRegistryActions {
    /**
     * Clients go first, then expenses, then the item catalog, which is skipped when there is no
     * manager.
     */
    fun refreshAll(expenseRegistry: ExpenseRegistry) {
        refreshClientsFromDiskWhenAuthoritative()
        expenseRegistry.refreshFromStorage()
        ClientManager.itemCatalogManager?.refreshFromStorage()
    }

    /**
     * Reloads clients from storage when there is no registry manager, memory is empty, or the disk
     * holds clients and memory is behind it or holds fewer than 50. A failed disk read counts as empty.
     */
    private fun refreshClientsFromDiskWhenAuthoritative() {
        // A queued background client write lands first, so the disk read below cannot bring back
        // the state from before it.
        ClientManager.awaitRegistryPersistIdle()
        // Without a manager there is no disk count to compare against, so this always reloads.
        val manager = ClientManager.registryManager ?: run {
            ClientManager.refreshFromStorage()
            return
        }
        val memCount = ClientManager.getAllClients().size
        if (memCount == 0) {
            ClientManager.refreshFromStorage()
            return
        }
        // A load that throws counts as zero clients, so memory is kept.
        val diskCount = runCatching { manager.loadClients().size }.getOrDefault(0)
        if (diskCount == 0) return // nothing on disk — keep memory as is
        // For example, memory 30 and disk 20 reloads (under 50), and memory 80 and disk 60 keeps
        // memory.
        if (memCount < diskCount || memCount < 50) {
            ClientManager.refreshFromStorage()
        }
    }

    fun refreshNonClientRegistries(expenseRegistry: ExpenseRegistry) {
        expenseRegistry.refreshFromStorage()
        ClientManager.itemCatalogManager?.refreshFromStorage()
    }

    /**
     * Clients are not reloaded here, so the in-memory client change stays as it is.
     */
    fun refreshAfterLocalClientMutation(expenseRegistry: ExpenseRegistry) {
        expenseRegistry.refreshFromStorage()
        ClientManager.itemCatalogManager?.refreshFromStorage()
    }

    fun consumePendingUserMessage(): String? =
        ClientManager.consumePendingRegistryUserMessage()

    fun flushPendingSaves() {
        ClientManager.registryManager?.fileRegistry?.flushPendingSaves()
    }

    /** Latest in-memory client with the given id, or null. */
    fun findClient(clientId: String): BusinessClient? =
        ClientManager.getAllClients().firstOrNull { it.id == clientId }
}
