/*
 * Refreshes cutoff flags immediately, then every fifteen seconds while the environment still asks
 * for polling.
 */
package com.solsaza.ui.shell

import androidx.compose.runtime.MutableState
import com.solsaza.ui.PlatformEnvironment
import kotlinx.coroutines.delay

internal class PremiumTestHardExpiryPoller(
    private val env: PlatformEnvironment,
    private val premiumTestHardExpired: MutableState<Boolean>,
    private val trialExpired: MutableState<Boolean>,
) {
    suspend fun execute() {
        refreshPolicyCutoffs(env, premiumTestHardExpired, trialExpired)
        // Checked after each refresh; if it is false at the start, only the first refresh runs.
        while (env.shouldPollPremiumTestHardExpiry()) {
            delay(15_000L)
            refreshPolicyCutoffs(env, premiumTestHardExpired, trialExpired)
        }
    }
}
