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
    // The trailing lambda supplies the route content: the Android route tree for the shell's
    // current route, shell context and data revision.
    SolsaZaAppShell(
        expenseRegistry = expenseRegistry,
        onExitApp = onExitApp,
        shellHost = shellHost,
    ) { route, ctx, dataRevision ->
        SolsaZaAndroidRouteTree(route, ctx, dataRevision)
    }
}
