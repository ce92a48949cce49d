package com.solsaza.security

import com.solsaza.logic.ClientManager

/**
 * NIVO 78: Gestión de Copias de Seguridad del Vault.
 * Permite exportar e importar el contenido del Vault de forma encriptada.
 */
object VaultBackup {
    /**
     * Genera un blob encriptado con las entradas sensibles del registro.
     */
    fun generateBackupBlob(): String {
        val registry = ClientManager.registryManager ?: return ""
        val allData = registry.getAllData()
        
        val sb = StringBuilder()
        allData.forEach { (key, value) ->
            if (key.startsWith("SECRET_") || key == "VAULT_BACKUP_PASS" || key == "IDENTITY_VAULT" || key == "TAX_ID") {
                val valString = value?.toString() ?: ""
                // Null or empty values are skipped, so a restore never creates empty entries.
                if (valString.isNotEmpty()) {
                    // Each entry is written as key=value| with a trailing '|'; a '|' inside the key or value is doubled.
                    sb.append("${key.replace("|", "||")}=${valString.replace("|", "||")}|")
                }
            }
        }
        
        // If no key matched, this seals "" and returns "".
        return SecurityKernel.seal(sb.toString())
    }

    /**
     * Restaura el Vault desde un blob encriptado.
     */
    fun restoreFromBlob(blob: String): Boolean {
        val registry = ClientManager.registryManager ?: return false
        return try {
            // Input without the vault header comes back unchanged, so plain key=value| text is
            // restored as well.
            val decrypted = SecurityKernel.unseal(blob)
            splitEntries(decrypted).forEach { pair ->
                if (pair.isNotBlank()) {
                    val eq = pair.indexOf('=')
                    // The pair is split at the first '='. eq > 0 rejects empty keys, and values
                    // keep any later '=' signs.
                    if (eq > 0) {
                        registry.saveData(pair.substring(0, eq), pair.substring(eq + 1))
                    }
                }
            }
            // Returns true even when no pair was saved. Pairs saved before an exception are kept.
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun splitEntries(text: String): List<String> {
        val parts = mutableListOf<String>()
        val cur = StringBuilder()
        var i = 0
        while (i < text.length) {
            if (text[i] == '|') {
                if (i + 1 < text.length && text[i + 1] == '|') {
                    cur.append('|')
                    i += 2
                    continue
                }
                parts.add(cur.toString())
                cur.setLength(0)
            } else {
                cur.append(text[i])
            }
            i++
        }
        parts.add(cur.toString())
        return parts
    }
}
