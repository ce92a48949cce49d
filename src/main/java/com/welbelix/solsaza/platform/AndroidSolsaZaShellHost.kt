/*
 * Implements the shell host contract by forwarding each shell hook to an app-level Compose screen
 * or dialog. Some parameters are renamed on the way, but no value is transformed. The class holds
 * no state of its own.
 */
package com.welbelix.solsaza.platform

import androidx.compose.runtime.Composable
import com.welbelix.solsaza.HardwareWarningDialog
import com.welbelix.solsaza.PremiumTestExpiredScreen
import com.welbelix.solsaza.ResourcePressureDialog
import com.welbelix.solsaza.RuntimeEnvironmentWarningDialog
import com.welbelix.solsaza.TrialExpiredScreen
import com.welbelix.solsaza.ui.theme.SolsaZaTheme
import com.solsaza.ui.shell.SolsaZaShellHost

class AndroidSolsaZaShellHost : SolsaZaShellHost {

    @Composable
    override fun ThemedApp(
        mode: Int,
        content: @Composable () -> Unit,
    ) {
        // The shell's mode (its data revision) is passed unchanged as the theme's profile
        // revision.
        SolsaZaTheme(
            profileRevision = mode,
            content = content,
        )
    }

    @Composable
    override fun HardwareWarning(message: String, onDismiss: () -> Unit) {
        // The shell's message string becomes the dialog's model argument.
        HardwareWarningDialog(model = message, onDismiss = onDismiss)
    }

    @Composable
    override fun ResourcePressure(
        memoryLow: Boolean,
        storageLow: Boolean,
        onDismiss: () -> Unit,
    ) {
        // Both flags are passed through as-is, so either one alone or both together can reach the
        // dialog.
        ResourcePressureDialog(memoryLow = memoryLow, storageLow = storageLow, onDismiss = onDismiss)
    }

    @Composable
    override fun RuntimeSecurity(messages: List<String>, onDismiss: () -> Unit) {
        // The whole message list goes to one dialog rather than one dialog per message.
        RuntimeEnvironmentWarningDialog(
            messages = messages,
            onDismiss = onDismiss,
        )
    }

    @Composable
    override fun TrialExpired(onDismiss: () -> Unit) {
        // The shell's exit callback becomes the screen's onExitApp.
        TrialExpiredScreen(onExitApp = onDismiss)
    }

    @Composable
    override fun PremiumTestExpired(onDismiss: () -> Unit) {
        // This uses the same mapping as TrialExpired: dismissing the screen means exiting the app.
        PremiumTestExpiredScreen(onExitApp = onDismiss)
    }

    /**
     * This only delegates to the interface's default implementation and adds no Android-specific
     * work.
     */
    override fun onSilentProvisioningComplete() {
        super.onSilentProvisioningComplete()
    }
}
