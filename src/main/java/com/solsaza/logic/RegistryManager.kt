/*
 * Stores the app's records as JSON text under fixed keys in FileRegistry. Each save encodes a
 * list, map or object, and each load decodes it back. When the key is missing or the text fails to
 * decode, a load returns an empty list, an empty map, a default profile or a default goal. Client
 * and quote loads also set a user message in that case, and clear it at the start of each call.
 * Only client saves flush pending writes and retry, rethrowing the last failure.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import com.solsaza.registry.RegistrySettings
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Sovereign Registry — JSON persist for all data via [FileRegistry].
 */
class RegistryManager(val fileRegistry: FileRegistry) {

    /**
     * Built on first access, not at construction, and handed this manager.
     */
    val settings: RegistrySettings by lazy { RegistrySettings(this) }

    /** User-facing hint when [loadClients] cannot decode the stored list (e.g. corrupt JSON). */
    var lastClientLoadUserMessage: String? = null
        private set

    /** User-facing hint when [loadQuotes] cannot decode the stored list. */
    var lastQuoteLoadUserMessage: String? = null
        private set

    private val json = Json {
        // Lets stored JSON with fields the current classes lack still decode instead of failing,
        // so those records are not dropped to empty.
        ignoreUnknownKeys = true
    }
    private val clientListSerializer = ListSerializer(BusinessClient.serializer())
    private val quoteListSerializer = ListSerializer(Quote.serializer())

    fun saveData(key: String, value: String) {
        fileRegistry.saveData(key, value)
    }

    fun loadData(key: String): String? {
        return fileRegistry.loadData(key)
    }

    fun getAllData(): Map<String, Any?> = fileRegistry.getAllData()

    fun removeData(key: String) = fileRegistry.removeData(key)

    fun saveClients(clients: List<BusinessClient>) {
        // Pending saves are flushed before encoding and again after each failed write, before the
        // next attempt.
        fileRegistry.flushPendingSaves()
        val encoded = json.encodeToString(clientListSerializer, clients)
        var lastFailure: Throwable? = null
        // With two attempts, a failed attempt 0 flushes, then pauses 15 ms through
        // registryPersistRetryPause(1). A failed attempt 1 flushes without pausing, and the loop
        // ends. The return on success leaves saveClients itself, not just the lambda.
        repeat(CLIENT_REGISTRY_SAVE_ATTEMPTS) { attempt ->
            try {
                fileRegistry.saveData("CLIENT_REGISTRY", encoded)
                return
            } catch (e: Throwable) {
                lastFailure = e
                fileRegistry.flushPendingSaves()
                if (attempt < CLIENT_REGISTRY_SAVE_ATTEMPTS - 1) {
                    registryPersistRetryPause(attempt + 1)
                }
            }
        }
        // The fallback exception is reached only if no attempt ran.
        throw (lastFailure ?: IllegalStateException("CLIENT_REGISTRY save failed"))
    }

    fun loadClients(): List<BusinessClient> {
        // Reset so that a message from an earlier failed load does not outlive a later successful
        // one.
        lastClientLoadUserMessage = null
        val data = fileRegistry.loadData("CLIENT_REGISTRY") ?: return emptyList()
        return try {
            json.decodeFromString(clientListSerializer, data)
        } catch (_: Exception) {
            lastClientLoadUserMessage =
                "Your client list couldn’t be loaded. Try restarting the app. If it keeps happening, open Settings → Data & files and restore a backup."
            emptyList()
        }
    }

    fun saveQuotes(quotes: List<Quote>) {
        fileRegistry.saveData("QUOTE_REGISTRY", json.encodeToString(quotes))
    }

    fun loadQuotes(): List<Quote> {
        lastQuoteLoadUserMessage = null
        val data = fileRegistry.loadData("QUOTE_REGISTRY") ?: return emptyList()
        return try {
            json.decodeFromString(quoteListSerializer, data)
        } catch (_: Exception) {
            lastQuoteLoadUserMessage =
                "Some quote records couldn’t be read. Restore a backup from Settings → Data & files if totals look wrong."
            emptyList()
        }
    }

    fun saveExpenses(expenses: List<ExpenseRegistry.ExpenseEntry>) {
        fileRegistry.saveData("EXPENSE_REGISTRY", json.encodeToString(expenses))
    }

    fun loadExpenses(): List<ExpenseRegistry.ExpenseEntry> =
        fileRegistry.loadData("EXPENSE_REGISTRY")?.let {
            // A decode failure here becomes an empty list without setting any message, unlike
            // clients and quotes.
            try { json.decodeFromString<List<ExpenseRegistry.ExpenseEntry>>(it) } catch (_: Exception) { emptyList() }
        } ?: emptyList()

    fun saveItemCatalog(items: List<ItemCatalogItem>) {
        fileRegistry.saveData("INVENTORY_REGISTRY", json.encodeToString(items))
    }

    fun loadItemCatalog(): List<ItemCatalogItem> =
        fileRegistry.loadData("INVENTORY_REGISTRY")?.let {
            try { json.decodeFromString<List<ItemCatalogItem>>(it) } catch (_: Exception) { emptyList() }
        } ?: emptyList()

    fun saveTasks(tasks: List<BusinessTask>) {
        fileRegistry.saveData("TASK_REGISTRY", json.encodeToString(tasks))
    }

    fun loadTasks(): List<BusinessTask> =
        fileRegistry.loadData("TASK_REGISTRY")?.let {
            try { json.decodeFromString<List<BusinessTask>>(it) } catch (_: Exception) { emptyList() }
        } ?: emptyList()

    fun saveVault(vaultData: Map<String, String>) {
        fileRegistry.saveData("IDENTITY_VAULT", json.encodeToString(vaultData))
    }

    fun loadVault(): Map<String, String> =
        fileRegistry.loadData("IDENTITY_VAULT")?.let {
            try {
                json.decodeFromString<Map<String, String>>(it)
            } catch (_: Exception) {
                emptyMap()
            }
        } ?: emptyMap()

    fun saveProfile(profile: BusinessProfile) {
        fileRegistry.saveData("BUSINESS_PROFILE", json.encodeToString(profile))
    }

    fun loadProfile(): BusinessProfile {
        val data = fileRegistry.loadData("BUSINESS_PROFILE") ?: return BusinessProfile()
        // A corrupt or unreadable profile falls back silently to a default BusinessProfile().
        return try { json.decodeFromString<BusinessProfile>(data) } catch (_: Exception) { BusinessProfile() }
    }

    fun saveRevenueGoal(goal: Double) {
        fileRegistry.saveData("REVENUE_GOAL", goal.toString())
    }

    fun loadRevenueGoal(): Double {
        // A missing or unparsable value gives 50000.0; for example, the stored text "abc" loads as
        // 50000.0.
        return fileRegistry.loadData("REVENUE_GOAL")?.toDoubleOrNull() ?: 50000.0
    }

    fun saveVaultPassword(password: String) {
        // Saved as the raw string, without JSON encoding.
        fileRegistry.saveData("VAULT_BACKUP_PASS", password)
    }

    fun loadVaultPassword(): String? = fileRegistry.loadData("VAULT_BACKUP_PASS")

    /** Wipe every sovereign key (tactical dump). */
    fun performEmergencyWipe() {
        fileRegistry.clearAll()
    }

    private companion object {
        /**
         * Counts total write attempts, so one retry.
         */
        const val CLIENT_REGISTRY_SAVE_ATTEMPTS = 2
    }
}
