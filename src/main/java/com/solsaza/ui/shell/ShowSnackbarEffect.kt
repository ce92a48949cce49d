/*
 * Shows a fixed message in a snackbar through the app's snackbar helper, using the duration given
 * at construction.
 */
package com.solsaza.ui.shell

import androidx.compose.material3.SnackbarHostState
import com.solsaza.ui.showSolsaZaSnackbar

internal class ShowSnackbarEffect(
    private val snackbarHostState: SnackbarHostState,
    private val message: String,
    private val durationMs: Long,
) {
    suspend fun execute() {
        snackbarHostState.showSolsaZaSnackbar(message, durationMs = durationMs)
    }
}
