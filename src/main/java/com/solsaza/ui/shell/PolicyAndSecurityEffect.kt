/*
 * Refreshes, in one pass, the trial and premium-test cutoff flags and then the runtime security
 * warnings and their dismissed flag, all held in shared Compose states.
 */
package com.solsaza.ui.shell

import androidx.compose.runtime.MutableState
import com.solsaza.ui.PlatformEnvironment

internal class PolicyAndSecurityEffect(
    private val env: PlatformEnvironment,
    private val premiumTestHardExpired: MutableState<Boolean>,
    private val trialExpired: MutableState<Boolean>,
    private val runtimeSecurityMessages: MutableState<List<String>>,
    private val runtimeSecurityDialogDismissed: MutableState<Boolean>,
) {
    suspend fun execute() {
        refreshPolicyCutoffs(env, premiumTestHardExpired, trialExpired)
        refreshRuntimeSecurityWarnings(env, runtimeSecurityMessages, runtimeSecurityDialogDismissed)
    }
}
