/*
 * Asks the shell registry for a pending user message and, if one exists, shows it in a snackbar
 * for ten seconds.
 */
package com.solsaza.ui.shell

import androidx.compose.material3.SnackbarHostState
import com.solsaza.ui.host.ShellRegistryActions
import com.solsaza.ui.showSolsaZaSnackbar

private class PendingMessageEffect(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun execute() {
        ShellRegistryActions.consumePendingUserMessage()?.let { msg ->
            snackbarHostState.showSolsaZaSnackbar(msg, durationMs = 10_000L)
        }
    }
}
