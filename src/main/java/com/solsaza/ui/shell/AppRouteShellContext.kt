package com.solsaza.ui.shell

import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.navigation.AppRoute
import com.solsaza.ui.BillingPlatformAccess
import com.solsaza.ui.PlatformEnvironment

/** Dipendenze e callback comuni ai punti di ingresso shell piattaforma. */
data class AppRouteShellContext(
    val env: PlatformEnvironment,
    val expenseRegistry: ExpenseRegistry,
    val billing: BillingPlatformAccess,
    val navigate: (AppRoute) -> Unit,
    val goHome: () -> Unit,
    val refreshData: () -> Unit,
    val refreshDataAfterLocalClientMutation: () -> Unit,
    val bumpDataRevision: () -> Unit,
    val premiumTestBackupOnly: Boolean = false,
    val onExitApp: () -> Unit = {},
)
