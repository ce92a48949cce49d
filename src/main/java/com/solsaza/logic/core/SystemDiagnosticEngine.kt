/*
 * Runs five independent health checks and returns one DiagnosticResult per check, in a fixed
 * order. The storage check writes a probe through the given FileRegistry and reads it back. The
 * financial and link checks scan every client's quotes from ClientManager, and the vault check
 * serializes all clients through ExportEngine. The storage and vault checks turn exceptions into
 * failed results instead of throwing.
 */
package com.solsaza.logic.core

import com.solsaza.getCurrentTimestamp
import com.solsaza.logic.ClientManager
import com.solsaza.logic.FileRegistry
import com.solsaza.logic.export.ExportEngine

object SystemDiagnosticEngine {

    fun runFullDiagnostics(fileRegistry: FileRegistry): List<DiagnosticResult> {
        return listOf(
            checkRegistryInitialization(),
            checkSecureStorage(fileRegistry),
            checkFinancialIntegrity(),
            checkDataLinkIntegrity(),
            checkVaultReadiness()
        )
    }

    private fun checkRegistryInitialization(): DiagnosticResult {
        return DiagnosticResult(
            "App Setup",
            ClientManager.registryManager != null,
            if (ClientManager.registryManager != null) "Core Registry Active" else "Registry Not Initialized"
        )
    }

    private fun checkSecureStorage(registry: FileRegistry): DiagnosticResult {
        return try {
            // The timestamp gives each run its own probe key, and the probe entry is not removed
            // here.
            val testKey = "DIAGNOSTIC_PROBE_${getCurrentTimestamp()}"
            val testVal = "STABLE"
            registry.saveData(testKey, testVal)
            val readBack = registry.loadData(testKey)

            // Any value read back other than STABLE is reported as corruption.
            if (readBack == testVal) {
                DiagnosticResult("Secure Storage", true, "Hardware I/O Verified")
            } else {
                DiagnosticResult("Secure Storage", false, "Data Corruption Detected")
            }
        } catch (e: Exception) {
            DiagnosticResult("Secure Storage", false, "Access Denied: ${e.message}")
        }
    }

    private fun checkFinancialIntegrity(): DiagnosticResult {
        val allQuotes = ClientManager.getAllClients().flatMap { it.quotes }
        var errorCount = 0
        for (quote in allQuotes) {
            // Recomputes the total and compares it in cents, so a 100.00 subtotal, 10.00 discount
            // and 7.20 tax must give a grand total of 9720 cents.
            val calculated = quote.rawSubtotal - quote.discountAmount + quote.totalSalesTax
            if (calculated.cents != quote.grandTotal.cents) {
                errorCount++
            }
        }
        // With no quotes at all, this passes as 0 Quotes Audited: OK.
        return if (errorCount == 0) {
            DiagnosticResult("Financial Logic", true, "${allQuotes.size} Quotes Audited: OK")
        } else {
            DiagnosticResult("Financial Logic", false, "$errorCount Math Inconsistencies Found")
        }
    }

    private fun checkDataLinkIntegrity(): DiagnosticResult {
        // IDs are compared across all clients, so one ID used three times counts as 2 duplicates.
        // The set is nullable, so a second null ID also counts.
        val seenQuoteIds = mutableSetOf<String?>()
        var duplicateQuoteIds = 0
        ClientManager.getAllClients().forEach { c ->
            c.quotes.forEach { q ->
                if (!seenQuoteIds.add(q.quoteId)) duplicateQuoteIds++
            }
        }
        return if (duplicateQuoteIds == 0) {
            DiagnosticResult("Link Integrity", true, "Quote IDs unique per registry")
        } else {
            DiagnosticResult(
                "Link Integrity",
                false,
                "$duplicateQuoteIds duplicate quote IDs across clients"
            )
        }
    }

    private fun checkVaultReadiness(): DiagnosticResult {
        return try {
            val clients = ClientManager.getAllClients()
            // Settings are left empty so only client data drives the size, and more than 50
            // characters counts as ready.
            val payload = ExportEngine.createBackupPayload(emptyMap(), clients)
            if (payload.length > 50) {
                DiagnosticResult(
                    "Vault Engine",
                    true,
                    "Snapshot Engine Ready (${payload.length} bytes)"
                )
            } else {
                DiagnosticResult(
                    "Vault Engine",
                    false,
                    "Payload Undersize: ${payload.length} chars"
                )
            }
        } catch (e: Exception) {
            DiagnosticResult("Vault Engine", false, "Serialization Failed: ${e.message}")
        }
    }
}
