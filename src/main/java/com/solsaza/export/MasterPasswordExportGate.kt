/*
 * Wraps VaultSecurity to pass the master password to a block, or to send the caller to setup or
 * cancel when no password is available.
 */
package com.solsaza.export

import com.solsaza.security.VaultSecurity

/**
 * Canonical **master password** for portable backups and protected exports.
 */
object MasterPasswordExportGate {

    fun needsSetup(): Boolean = VaultSecurity.needsMasterPasswordSetup()

    fun currentPassword(): String? = VaultSecurity.masterPasswordForProtectedExport()

    inline fun withPassword(
        onNeedSetup: () -> Unit,
        onCancel: () -> Unit = {},
        block: (String) -> Unit,
    ) {
        when (val password = currentPassword()) {
            // When no password is returned, needsSetup() picks onNeedSetup; otherwise onCancel
            // runs. The block never runs in either case.
            null -> if (needsSetup()) onNeedSetup() else onCancel()
            else -> block(password)
        }
    }
}
