/*
 * Contract through which the shell hands its warning dialogs and app theming to a host
 * implementation; each dialog gets an onDismiss callback for the host to invoke.
 */
package com.solsaza.ui.shell

import androidx.compose.runtime.Composable

interface SolsaZaShellHost {
    /** Appelé à la fin du provisioning silencieux ; sans effet par défaut. */
    fun onSilentProvisioningComplete() {}

    @Composable
    fun ResourcePressure(
        memoryLow: Boolean,
        storageLow: Boolean,
        onDismiss: () -> Unit,
    )

    @Composable
    fun RuntimeSecurity(
        messages: List<String>,
        onDismiss: () -> Unit,
    )

    @Composable
    fun TrialExpired(onDismiss: () -> Unit)

    @Composable
    fun PremiumTestExpired(onDismiss: () -> Unit)

    @Composable
    fun HardwareWarning(
        message: String,
        onDismiss: () -> Unit,
    )

    /**
     * Wraps the given content in the host's theme, chosen by the integer mode.
     */
    @Composable
    fun ThemedApp(
        mode: Int,
        content: @Composable () -> Unit,
    )
}
