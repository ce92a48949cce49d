/*
 * Keeps an in-memory list of catalog items that is loaded from the optional registry manager at
 * construction and written back in full after each add, update or delete. With no registry
 * manager, the list lives only in memory and the load and save steps do nothing. Readers get a
 * copied snapshot, so changing it never changes the stored list.
 */
package com.solsaza.logic

import com.solsaza.logic.model.Money
import kotlin.random.Random
import kotlin.time.Clock

class ItemCatalogManager(
    private val registryManager: RegistryManager? = null
) {
    private val items = mutableListOf<ItemCatalogItem>()

    init {
        refreshFromStorage()
    }

    /**
     * When there is no store, the current list is left as it is rather than cleared.
     */
    fun refreshFromStorage() {
        val store = registryManager
        if (store != null) {
            val saved = store.loadItemCatalog()
            items.clear()
            items.addAll(saved)
        }
    }

    private fun saveToStorage() {
        registryManager?.saveItemCatalog(items)
    }

    fun addItem(
        name: String,
        price: Money,
        unitCost: Money = Money.zero(),
        description: String = "",
        isTaxable: Boolean = true,
        category: String = "Service"
    ) {
        // The id joins the current epoch milliseconds with a random number below 10,000. Text
        // fields are trimmed and then cut to 120, 500 and 70 characters.
        val newItem = ItemCatalogItem(
            id = "INV-${Clock.System.now().toEpochMilliseconds()}-${Random.nextInt(10_000)}",
            name = name.trim().take(120),
            description = description.trim().take(500),
            basePrice = price,
            unitCost = unitCost,
            isTaxable = isTaxable,
            category = category.trim().take(70)
        )
        items.add(newItem)
        saveToStorage()
    }

    fun updateItem(updatedItem: ItemCatalogItem) {
        val index = items.indexOfFirst { it.id == updatedItem.id }
        // An unknown id is ignored and nothing is saved.
        if (index != -1) {
            items[index] = updatedItem
            saveToStorage()
        }
    }

    fun deleteItem(id: String) {
        // Every entry with this id is removed. The list is saved even when nothing matched.
        items.removeAll { it.id == id }
        saveToStorage()
    }

    fun getAllItems(): List<ItemCatalogItem> = items.toList()
}
