package com.solsaza.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.withTimeoutOrNull

/** Shows [message] for [durationMs] (routine length by default), then dismisses it. */
suspend fun SnackbarHostState.showSolsaZaSnackbar(
    message: String,
    durationMs: Long = SolsaZaMessageDurations.ROUTINE_MS,
) {
    withTimeoutOrNull(durationMs) {
        showSnackbar(message, withDismissAction = true, duration = SnackbarDuration.Indefinite)
    }
}
