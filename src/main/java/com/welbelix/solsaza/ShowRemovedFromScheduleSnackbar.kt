/*
 * Shows a Removed from schedule message on the given snackbar host through showSolsaZaSnackbar.
 */
package com.welbelix.solsaza

import androidx.compose.material3.SnackbarHostState

import com.solsaza.ui.showSolsaZaSnackbar

internal suspend fun showRemovedFromScheduleSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSolsaZaSnackbar("Removed from schedule")
}
