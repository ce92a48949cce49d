/*
 * Rechecks trial expiry once a minute, the first time after one minute, until its coroutine is
 * cancelled.
 */
package com.solsaza.ui.shell

import androidx.compose.runtime.MutableState
import com.solsaza.ui.PlatformEnvironment
import kotlinx.coroutines.delay

internal class TrialExpiryPoller(
    private val env: PlatformEnvironment,
    private val trialExpired: MutableState<Boolean>,
) {
    suspend fun execute() {
        while (true) {
            delay(60_000L)
            // Basic-only builds and builds given premium by policy skip the check, leaving the
            // flag as it was.
            if (!env.appBuild.basicOnly && !env.billing.tierAutoPremiumByBuildPolicy()) {
                env.syncPremiumTestTrustedWallClockForCutoff()
                trialExpired.value = env.isTrialExpired()
            }
        }
    }
}
