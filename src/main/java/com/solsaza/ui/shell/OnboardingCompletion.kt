/*
 * Runs after onboarding ends: reloads profiles, clients and the non-client registries on the
 * background dispatcher, then bumps the data revision so readers pick up the new data. The user
 * then goes to the first quote editor if the completion kind asks for it and that open succeeds.
 */
package com.solsaza.ui.shell

import com.solsaza.core.OpsDispatchers
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.onboarding.OnboardingCompletionKind
import com.solsaza.ui.host.ShellRegistryActions
import com.solsaza.ui.navigation.openFirstQuoteEditorIfReady
import com.solsaza.ui.navigation.profileHomeRoute
import kotlinx.coroutines.withContext

internal suspend fun onboardingCompletion(
    ctx: AppRouteShellContext,
    completionKind: OnboardingCompletionKind,
) {
    withContext(OpsDispatchers.background) {
        ProfileManager.reloadFromRegistry()
        ClientManager.refreshFromStorage()
        ShellRegistryActions.refreshNonClientRegistries(ctx.expenseRegistry)
    }
    ctx.bumpDataRevision()
    val tier = ctx.billing.tierState.value
    // The && short-circuits, so the editor is tried only for FinishWithFirstQuote; a false result
    // falls through to profile home.
    if (completionKind == OnboardingCompletionKind.FinishWithFirstQuote &&
        ctx.openFirstQuoteEditorIfReady(tier)
    ) {
        return
    }
    ctx.navigate(profileHomeRoute())
}
