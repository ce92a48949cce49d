/*
 * Serves fixed status and log strings for a diagnostics panel and splices in live counts and
 * totals from BusinessEngine. The node names from getTools are the keys that getToolStatus,
 * triggerCommand and getDetailedLog match on, so a renamed tool falls through to their default
 * text. The log map is rebuilt on init and before each command or per-node log request. The only
 * other mutable state is the vault flag, which commands toggle.
 */
package com.solsaza.logic

import com.solsaza.core.IdentityVault

object BackendManifest {
    /**
     * Starts closed; each Identity Vault command flips it, so two commands in a row return it to
     * closed.
     */
    private var vaultOpen = false
    
    /**
     * These ids differ from the tool names below and are not used as keys in this object.
     */
    val modules = listOf("IDENTITY_VAULT", "CLIENT_REGISTRY", "QUOTE_ENGINE", "DATA_VAULT", "DATA_EXPORT")
    
    private val diagnosticLogs = mutableMapOf<String, List<String>>()

    init {
        updateDiagnostics()
    }

    private fun updateDiagnostics() {
        diagnosticLogs["Client Registry"] = listOf(
            "CONTACTS SYNCED",
            "DATABASE: LOCAL",
            "ENCRYPTION: AES-256"
        )
        diagnosticLogs["Quote Builder"] = listOf(
            "PENDING QUOTES: ${BusinessEngine.pendingQuoteCount}",
            "RATE_TABLE: 2024_ACTIVE"
        )
        // The $$ prints a literal dollar sign ahead of the interpolated total.
        diagnosticLogs["Billing Ledger"] = listOf(
            "TOTAL AR: $${BusinessEngine.totalAR}",
            "AUTO_INVOICE: READY"
        )
        diagnosticLogs["Identity Vault"] = listOf(
            "SECURE BOOT: ON",
            "ENCRYPTION: AES-256",
            "LAST ACCESS: SECURE"
        )
        diagnosticLogs["Data Vault"] = listOf(
            "STORAGE: INTERNAL",
            "STATUS: ENCRYPTED",
            "ASSETS: SYNCED"
        )
        diagnosticLogs["Data Export"] = listOf(
            "CSV_ENGINE: READY",
            "LAST_EXPORT: N/A"
        )
    }

    fun getPulseData() = "N78-Ops | OPERATIONS | STANDALONE: TRUE"

    fun getPulseLabel() = "SYSTEM_HEARTBEAT: ACTIVE"

    fun getPulseIntensity() = 1

    /**
     * Names not listed, including any module id, return the generic ready text.
     */
    fun getToolStatus(toolName: String): String = when(toolName) {
        "Client Registry" -> "${BusinessEngine.clientList.size} ACTIVE CONTACTS"
        "Quote Builder" -> "${BusinessEngine.pendingQuoteCount} PENDING ESTIMATE"
        "Billing Ledger" -> "TOTAL AR: $${BusinessEngine.totalAR}"
        "Identity Vault" -> if (vaultOpen) "ACCESS_GRANTED" else "LOCKED"
        "Data Vault" -> "SECURE"
        "Data Export" -> "READY"
        else -> "READY: TRUE"
    }

    fun triggerCommand(nodeId: String): String {
        updateDiagnostics()
        return when(nodeId) {
            "Identity Vault" -> {
                // Flipped before the message is built, so the reported action matches the new
                // state.
                vaultOpen = !vaultOpen
                val status = IdentityVault.getVaultStatus()
                "ACTION: ${if(vaultOpen) "OPEN_VAULT" else "CLOSE_VAULT"} | $status"
            }
            "Client Registry" -> "ACTION: REFRESH_CONTACTS | STATUS: OK"
            "Quote Builder" -> "ACTION: INITIALIZE_ESTIMATOR | READY"
            "Billing Ledger" -> "ACTION: CALCULATE_LEDGER | AR: $${BusinessEngine.totalAR}"
            "Data Vault" -> "ACTION: SYNC_ASSETS | VAULT_SECURE"
            "Data Export" -> "ACTION: GENERATE_CSV | CHECK_LOGS"
            else -> "ACTION: UNKNOWN_NODE"
        }
    }

    fun getDetailedLog(nodeId: String): List<String> {
        updateDiagnostics()
        // Unknown node names get a one-line placeholder instead of an empty list.
        return diagnosticLogs[nodeId] ?: listOf("NO LOG DATA AVAILABLE")
    }
    
    /**
     * This no-argument overload returns fixed text and does not refresh the log map.
     */
    fun getDetailedLog(): String {
        return "System Status: Nominal\nRegistry: Persistence Active\nQuote Engine: Ready"
    }

    fun getTools() = listOf("Client Registry", "Quote Builder", "Billing Ledger", "Identity Vault", "Data Vault", "Data Export")
    fun isVaultOpen() = vaultOpen
}
