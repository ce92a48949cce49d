package com.welbelix.solsaza.export

import android.content.Context
import android.widget.Toast

import com.solsaza.security.VaultSecurity
import com.solsaza.ui.PlatformEnvironment

/**
 * Password-protected **export ZIPs** use the user's **Master password only** ([VaultSecurity.masterPasswordForProtectedExport]).
 */
object ProtectedExportPassword {
    /** Returns the master password, or null if the user has not set one yet. */
    fun masterPassword(): String? = VaultSecurity.masterPasswordForProtectedExport()

    /**
     * Toast variant for callers that hold only a Context; it uses the same text as the dialog
     * variant.
     */
    fun notifyMissingMasterPassword(context: Context) {
        Toast.makeText(
            context,
            "Set a master password first, then try the encrypted export again.",
            Toast.LENGTH_LONG,
        ).show()
    }

    /** Shows the missing-password error as a dialog through [PlatformEnvironment]. */
    fun notifyMissingMasterPassword(env: PlatformEnvironment) {
        env.showErrorDialog(
            "Protect this export",
            "Set a master password first, then try the encrypted export again.",
        )
    }

    /**
     * Calls block only when a master password exists. Otherwise it shows the dialog and then runs
     * onMissing, and block never runs.
     */
    fun withMasterPassword(
        env: PlatformEnvironment,
        onMissing: () -> Unit = {},
        block: (String) -> Unit,
    ) {
        val pw = masterPassword()
        if (pw == null) {
            notifyMissingMasterPassword(env)
            onMissing()
        } else {
            block(pw)
        }
    }
}
