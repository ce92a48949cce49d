package com.welbelix.solsaza.platform

import androidx.compose.runtime.Composable
import com.welbelix.solsaza.HardwareWarningDialog
import com.welbelix.solsaza.PremiumTestExpiredScreen
import com.welbelix.solsaza.ResourcePressureDialog
import com.welbelix.solsaza.RuntimeEnvironmentWarningDialog
import com.welbelix.solsaza.TrialExpiredScreen
import com.welbelix.solsaza.ui.theme.SolsaZaTheme
import com.solsaza.ui.shell.SolsaZaShellHost

/**
 * Adapts the shared shell's hooks to this app's Compose screens and dialogs. Each override only
 * forwards its arguments under the callee's parameter names.
 */
class AndroidSolsaZaShellHost : SolsaZaShellHost {

    @Composable
    override fun ThemedApp(
        profileRevision: Int,
        content: @Composable () -> Unit,
    ) {
        // The shell's profile revision is passed unchanged as the theme's appearance profile
        // version.
        SolsaZaTheme(
            appearanceProfileVersion = profileRevision,
            content = content,
        )
    }

    @Composable
    override fun HardwareWarning(model: String, onDismiss: () -> Unit) {
        HardwareWarningDialog(model = model, onDismiss = onDismiss)
    }

    @Composable
    override fun ResourcePressure(
        memoryLow: Boolean,
        storageLow: Boolean,
        onDismiss: () -> Unit,
    ) {
        ResourcePressureDialog(memoryLow = memoryLow, storageLow = storageLow, onDismiss = onDismiss)
    }

    @Composable
    override fun RuntimeSecurity(messages: List<String>, onDismiss: () -> Unit) {
        RuntimeEnvironmentWarningDialog(
            issueSummaries = messages,
            onDismiss = onDismiss,
        )
    }

    @Composable
    override fun TrialExpired(onExitApp: () -> Unit) {
        // The shell's exit callback becomes the screen's onExit.
        TrialExpiredScreen(onExit = onExitApp)
    }

    @Composable
    override fun PremiumTestExpired(onExitApp: () -> Unit) {
        PremiumTestExpiredScreen(onExit = onExitApp)
    }

    /**
     * Keeps the interface's default behaviour and adds no Android-specific step.
     */
    override fun onSilentProvisioningComplete() {
        super.onSilentProvisioningComplete()
    }
}
