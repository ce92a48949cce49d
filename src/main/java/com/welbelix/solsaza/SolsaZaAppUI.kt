package com.welbelix.solsaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.welbelix.solsaza.platform.AndroidSolsaZaShellHost
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.ui.shell.SolsaZaAppShell

/**
 * Top-level composition: the shared app shell with the Android shell host.
 */
@Composable
fun SolsaZaAppUI(
    expenseRegistry: ExpenseRegistry,
    onExitApp: () -> Unit,
) {
    // Remembered so one host instance survives recomposition.
    val shellHost = remember { AndroidSolsaZaShellHost() }
    // The trailing lambda supplies the expired-build screen. It gets the shell's exit callback,
    // not onExitApp directly.
    SolsaZaAppShell(
        expenseRegistry = expenseRegistry,
        onExitApp = onExitApp,
        shellHost = shellHost,
    ) { exit ->
        PremiumTestExpiredScreen(onExitApp = exit)
    }
}
