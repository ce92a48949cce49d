/*
 * Holds the editable quote rows for one client at a time and stores them in the registry as a JSON
 * list, under a key built from the client id. Construction loads the "GENERAL" client, and
 * loadClientQuote switches clients by replacing the rows with the saved list or ten blank
 * defaults. Each successful updateItem writes the whole list back at once, so the in-memory rows
 * and the stored copy stay in step. The rows can then be totalled, rendered as plain text or
 * converted into a Quote of line items.
 */
package com.solsaza.logic.billing

import com.solsaza.logic.RegistryManager
import com.solsaza.logic.model.Money
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Logic layer for building and serializing quotes to the Registry.
 */
class QuoteLogic(private val registry: RegistryManager?) {

    // This is the list for the CURRENT client currently being viewed in the Quote Screen
    var items = mutableListOf<QuoteItem>()
    private var currentClientId: String = "GENERAL"

    /**
     * Unknown keys in stored JSON are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    init {
        loadClientQuote(currentClientId)
    }

    /**
     * Switches to a specific client's quote and loads their saved data.
     */
    fun loadClientQuote(clientId: String) {
        currentClientId = clientId
        val key = "QUOTE_GRID_$currentClientId"
        // With no registry, savedData is null and the client gets the default rows.
        val savedData = registry?.loadData(key)

        items.clear()
        if (!savedData.isNullOrBlank()) {
            try {
                val loaded = json.decodeFromString<List<QuoteItem>>(savedData)
                items.addAll(loaded)
            } catch (e: Exception) {
                initializeDefaultRows()
            }
        } else {
            initializeDefaultRows()
        }
    }

    private fun initializeDefaultRows() {
        items.clear()
        for (i in 1..10) {
            // Item numbers are zero-padded to two characters, so row 3 becomes "03" and row 10
            // stays "10".
            items.add(QuoteItem(id = i, itemNumber = i.toString().padStart(2, '0')))
        }
    }

    fun updateItem(id: Int, col: String, value: String) {
        val idx = items.indexOfFirst { it.id == id }
        if (idx != -1) {
            // A price that does not parse is stored as zero. An unrecognised column changes
            // nothing but still triggers a save.
            when (col) {
                "num" -> items[idx].itemNumber = value
                "desc" -> items[idx].description = value
                "price" -> items[idx].price = Money.fromDouble(value.toDoubleOrNull() ?: 0.0)
            }
            saveToRegistry()
        }
    }

    fun saveToRegistry() {
        try {
            val jsonString = json.encodeToString(items)
            registry?.saveData("QUOTE_GRID_$currentClientId", jsonString)
        } catch (e: Exception) {}
    }

    fun calculateTotal(): Money = items.fold(Money.zero()) { acc, qItem -> acc + qItem.price }

    /**
     * Clears the current quote and saves the default rows for the active client.
     */
    fun createNewQuote() {
        // 1. Wipe the saved data so the client starts fresh
        registry?.saveData("QUOTE_GRID_$currentClientId", "")
        
        // 2. Reset the in-memory list for the active screen
        initializeDefaultRows()
        saveToRegistry()
    }

    fun generateExportText(clientName: String? = null): String {
        val builder = StringBuilder()
        builder.append("--- N78-Ops QUOTE ---\n")
        if (clientName != null) {
            builder.append("CLIENT: ${clientName.trim()}\n")
        }
        builder.append("-----------------------\n")
        
        // A row is listed if it has a description or a positive price, so a priced row with no
        // description is still printed.
        val activeItems = items.filter { it.description.isNotBlank() || it.price > Money.zero() }
        // Returning here discards the header already built.
        if (activeItems.isEmpty()) return "Quote is empty."

        activeItems.forEach { qItem ->
            builder.append("${qItem.itemNumber} | ${qItem.description} | $${qItem.price.amountAsDouble}\n")
        }

        builder.append("-----------------------")
        // The total sums every row's price, including rows left out of the listing above.
        builder.append("\nTOTAL: $${calculateTotal().amountAsDouble}\n")
        builder.append("Generated via N78-Ops")
        return builder.toString()
    }

    fun toStandardQuote(
        quoteId: String,
        clientName: String,
        terms: String,
        downPay: Double,
        discount: DiscountType
    ): Quote {
        // Unlike the text export, a row needs both a description and a positive price, and each
        // one becomes a line item with quantity 1.
        val lineItems = items
            .filter { it.description.isNotBlank() && it.price > Money.zero() }
            .map { qItem ->
                LineItem(
                    description = qItem.description,
                    quantity = 1.0,
                    unitPrice = qItem.price
                )
            }
        return Quote(
            quoteId = quoteId,
            clientName = clientName,
            items = lineItems,
            discountType = discount,
            paymentTerms = terms,
            downPaymentPercentage = downPay
        )
    }
}
