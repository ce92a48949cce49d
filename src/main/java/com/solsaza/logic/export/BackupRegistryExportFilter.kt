/*
 * Decides which registry setting keys stay out of portable exports and are refused on restore,
 * using one shared test for both directions.
 */
package com.solsaza.logic.export

/**
 * Keys never embedded in portable Nivo78 JSON and skipped on restore.
 */
object BackupRegistryExportFilter {

    private val keyDenylist = setOf(
        "VAULT_BACKUP_PASS",
        "IDENTITY_VAULT",
        "TAX_ID",
    )

    private val keyPrefixesDenied = listOf(
        "SECRET_",
        "QUOTE_GRID_",
    )

    fun isSensitiveKey(key: String): Boolean {
        // Exact and prefix matches run on the trimmed key and are case-sensitive, so "tax_id"
        // passes. A key made only of whitespace trims to empty and is treated as sensitive.
        val k = key.trim()
        if (k.isEmpty()) return true
        if (keyDenylist.contains(k)) return true
        if (keyPrefixesDenied.any { k.startsWith(it) }) return true
        val upper = k.uppercase()
        // Substring checks ignore case, so "apiToken" becomes "APITOKEN" and is excluded.
        if (upper.contains("PASSWORD") || upper.contains("SECRET") || upper.contains("TOKEN")) return true
        if (upper.contains("VAULT_BACKUP")) return true
        return false
    }

    fun filterForPortableExport(settings: Map<String, String>): Map<String, String> =
        settings.filterKeys { !isSensitiveKey(it) }

    fun mayApplyOnRestore(key: String): Boolean = !isSensitiveKey(key)
}
