/*
 * Fixed in-memory map of named entries; lookups return a placeholder for unknown keys.
 */
package com.solsaza.core

object IdentityVault {
    private val credentials = mapOf(
        "ALIENWARE_ADMIN" to "********",
        "OP1_ELO_KEY" to "<ELO_KEY>",
        "MCRRPOA_SECURE" to "VAULT_LOCKED"
    )

    fun getVaultManifest(): List<String> = credentials.keys.toList()
    
    fun accessCredential(key: String): String {
        // Unknown keys yield NOT_FOUND rather than null.
        return credentials[key] ?: "NOT_FOUND"
    }

    fun getVaultStatus(): String = "VAULT: ENCRYPTED | KEYS: ${credentials.size}"
}
