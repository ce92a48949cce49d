/*
 * Runs a single refresh of the premium-test hard-expiry and trial-expiry flags, with no polling or
 * security check.
 */
package com.solsaza.ui.shell

import androidx.compose.runtime.MutableState
import com.solsaza.ui.PlatformEnvironment

internal class RefreshPolicyCutoffsEffect(
    private val env: PlatformEnvironment,
    private val premiumTestHardExpired: MutableState<Boolean>,
    private val trialExpired: MutableState<Boolean>,
) {
    suspend fun execute() {
        refreshPolicyCutoffs(env, premiumTestHardExpired, trialExpired)
    }
}
