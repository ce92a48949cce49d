package com.solsaza.security

import com.solsaza.logic.ClientManager

/**
 * NIVO 78: Blindaje de Acceso al Vault.
 * Maneja la contraseña maestra para exportaciones seguras con políticas de complejidad.
 */
object VaultSecurity {

    const val MASTER_PASSWORD_MIN_LENGTH = 8
    const val MASTER_PASSWORD_MAX_LENGTH = 128

    /** Comparación en tiempo constante para evitar timing leaks sobre secretos. */
    private fun secureEquals(a: String, b: String): Boolean {
        // A length mismatch returns early, so only the length can differ in timing.
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) {
            // OR keeps any differing bit, and the loop always runs to the end instead of stopping
            // at the first mismatch.
            diff = diff or (a[i].code xor b[i].code)
        }
        return diff == 0
    }

    /** Requisitos: entre 8 y 128 caracteres, mayúscula, minúscula, dígito y símbolo (letras y dígitos ASCII). */
    fun meetsMasterPasswordStrength(password: String): Boolean {
        // Length is counted in UTF-16 chars.
        if (password.length < MASTER_PASSWORD_MIN_LENGTH || password.length > MASTER_PASSWORD_MAX_LENGTH) return false
        var hasUpper = false
        var hasLower = false
        var hasDigit = false
        var hasSpecial = false
        for (c in password) {
            when {
                // The first matching branch wins. A non-ASCII letter such as 'é' counts as neither
                // a case letter nor a symbol.
                c in 'A'..'Z' -> hasUpper = true
                c in 'a'..'z' -> hasLower = true
                c in '0'..'9' -> hasDigit = true
                // Whitespace and punctuation count as symbols.
                !c.isLetterOrDigit() -> hasSpecial = true
            }
        }
        return hasUpper && hasLower && hasDigit && hasSpecial
    }

    /** Cambia la clave maestra si la actual coincide. */
    fun rotateMasterPassword(oldPass: String, newPass: String): Boolean {
        val registry = ClientManager.registryManager ?: return false
        if (newPass.length > MASTER_PASSWORD_MAX_LENGTH) return false
        // Una contraseña nueva vacía se acepta sin comprobar su complejidad
        if (newPass.isNotEmpty() && !meetsMasterPasswordStrength(newPass)) return false
        val currentPass = registry.loadVaultPassword()
        // With no stored password, only an empty oldPass is accepted.
        if (currentPass.isNullOrEmpty()) {
            if (oldPass.isNotEmpty()) return false
        } else {
            if (!secureEquals(oldPass, currentPass)) return false
        }
        // Saving "" clears the password, and hasMasterPasswordConfigured then returns false.
        registry.saveVaultPassword(newPass)
        return true
    }

    /**
     * Overwrites any current password without checking it. Unlike rotateMasterPassword, "" fails
     * the strength check.
     */
    fun setMasterPassword(newPass: String): Boolean {
        val registry = ClientManager.registryManager ?: return false
        if (newPass.length > MASTER_PASSWORD_MAX_LENGTH) return false
        if (!meetsMasterPasswordStrength(newPass)) return false
        registry.saveVaultPassword(newPass)
        return true
    }

    /**
     * Valida la contraseña maestra para exportar blobs protegidos.
     * Sin contraseña configurada, sólo es válida como entrada vacía ("").
     */
    fun validateBackupPassword(input: String): Boolean {
        val registry = ClientManager.registryManager ?: return false
        val currentPass = registry.loadVaultPassword()
        return if (currentPass.isNullOrEmpty()) {
            input.isEmpty()
        } else {
            secureEquals(input, currentPass)
        }
    }

    fun hasMasterPasswordConfigured(): Boolean =
        !ClientManager.registryManager?.loadVaultPassword().isNullOrEmpty()

    /** Aún no hay contraseña maestra guardada. */
    fun needsMasterPasswordSetup(): Boolean = !hasMasterPasswordConfigured()

    /** Contraseña maestra para exportaciones protegidas, o null si no hay ninguna configurada. */
    fun masterPasswordForProtectedExport(): String? {
        val pass = ClientManager.registryManager?.loadVaultPassword()
        // A stored "" is reported as null, matching hasMasterPasswordConfigured.
        return if (pass.isNullOrEmpty()) null else pass
    }
}
