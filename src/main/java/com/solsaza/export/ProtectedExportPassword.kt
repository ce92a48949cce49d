/*
 * Export-facing wrapper that reuses MasterPasswordExportGate's password and setup check and adds
 * an error dialog when an encrypted export cannot start.
 */
package com.solsaza.export

import com.solsaza.ui.PlatformEnvironment

/**
 * Uses the same master password as [MasterPasswordExportGate].
 */
object ProtectedExportPassword {
    fun masterPassword(): String? = MasterPasswordExportGate.currentPassword()

    fun needsMasterPasswordSetup(): Boolean = MasterPasswordExportGate.needsSetup()

    fun notifyMissingMasterPassword(env: PlatformEnvironment) {
        env.showErrorDialog(
            title = "Protect this export",
            message = "Set a master password first, then try the encrypted export again.",
        )
    }

    inline fun withMasterPassword(
        env: PlatformEnvironment,
        onMissing: () -> Unit = {},
        block: (String) -> Unit,
    ) {
        // The password is read once, so the null check and the block both use the same value.
        val password = masterPassword()
        if (password != null) {
            block(password)
            return
        }
        // onMissing runs in both branches; only the setup-needed case shows the dialog before it.
        if (MasterPasswordExportGate.needsSetup()) {
            notifyMissingMasterPassword(env)
            onMissing()
        } else {
            onMissing()
        }
    }
}
