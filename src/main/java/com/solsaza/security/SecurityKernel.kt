package com.solsaza.security

import com.solsaza.logic.ClientManager
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/**
 * Superficie pública de seguridad NIVO 78.
 * Orquesta la encriptación de datos en reposo y el manejo de secretos.
 */
object SecurityKernel {
    private val vaultEngine = IdentityVaultEngine()
    private const val DEFAULT_KEY_ALIAS = "VAULT_KEY"

    /** Sella un valor en Base64 (CIFRADO NIVO -> Identity Vault) */
    fun seal(rawValue: String, keyAlias: String = DEFAULT_KEY_ALIAS): String {
        // A blank input is returned as "" without encryption, so unseal("") also yields "" and the
        // two stay symmetric.
        if (rawValue.isBlank()) return ""
        val sealed = vaultEngine.encryptData(rawValue, keyAlias)
        return sealed.toByteString().base64()
    }

    /** Abre un valor sellado (DESCIFRADO -> Raw String) */
    fun unseal(sealedValue: String, keyAlias: String = DEFAULT_KEY_ALIAS): String {
        if (sealedValue.isBlank()) return ""
        
        // 1. Intentar decodificar el Base64 y reconocer el formato del vault
        val binary = runCatching { sealedValue.decodeBase64()?.toByteArray() }.getOrNull()
        // Only bytes with the vault magic header are decrypted. Any other input passes through
        // unchanged as plain text.
        if (binary != null && IdentityVaultWire.hasMagic(binary)) {
            // A decryption failure is thrown to the caller instead of returning the sealed input.
            return vaultEngine.decryptData(binary, keyAlias)
        }

        // 2. Si no es el formato NIVO, se devuelve el valor tal cual
        return sealedValue
    }

    /** Inyecta un secreto en el vault de forma segura */
    fun injectSecret(key: String, rawValue: String) {
        val registry = ClientManager.registryManager ?: return
        // " api key " becomes "API_KEY". Only spaces are replaced.
        val normalizedKey = key.trim().uppercase().replace(" ", "_")
        val sealed = seal(rawValue)
        
        // The whole map is read, modified and saved again. An existing entry with the same key is
        // overwritten.
        val vault = registry.loadVault().toMutableMap()
        vault[normalizedKey] = sealed
        registry.saveVault(vault)
    }
}
