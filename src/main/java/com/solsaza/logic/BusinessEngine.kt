package com.solsaza.logic

import com.solsaza.logic.billing.Quote

object BusinessEngine {
    // --- API Routing Bridges ---
    val clientList: List<BusinessClient>
        get() = com.solsaza.logic.ClientManager.getAllClients()

    /**
     * Each getter re-reads all clients on every access. This count leaves out archived quotes,
     * even those that are neither approved nor declined.
     */
    val pendingQuoteCount: Int
        get() = com.solsaza.logic.ClientManager.getAllClients().sumOf { client -> client.quotes.count { !it.isArchived && !it.isApproved && !it.isDeclined } }

    val totalAR: Double
        get() = com.solsaza.logic.FinancialReceivablesEngine.sumActiveReceivables(com.solsaza.logic.ClientManager.getAllClients()).amountAsDouble

    /**
     * Cents are summed first and divided once at the end, for example 1999 + 1 cents gives 20.0.
     */
    val totalProjectedRevenue: Double
        get() = com.solsaza.logic.ClientManager.getAllClients()
            .flatMap { it.quotes }
            .filter { !it.isArchived }
            .let { QuoteStatusRegistry.getVisibleQuotes(it) }
            .filter { it.isApproved && !it.isDeclined }
            .sumOf { it.grandTotal.cents } / 100.0
}
