/*
 * Applies only to premium test builds: once TrustedWallClock's estimated time reaches a fixed
 * cutoff, the build counts as expired. Until then it returns tester notices for the current tier;
 * other builds get none and never expire.
 */
package com.welbelix.solsaza.billing

import com.welbelix.solsaza.BuildConfig
import com.solsaza.core.FeatureManager
import com.solsaza.ui.UiCopy

object PremiumTestBuildPolicy {
    fun activeTesterWarnings(): List<String> {
        if (!BuildConfig.PREMIUM_TEST_BUILD) return emptyList()
        if (isHardExpired()) return emptyList()
        val tier = FeatureManager.userTier
        return listOf(
            UiCopy.TesterBuild.runtimeExpiryNotice(tier),
            UiCopy.TesterBuild.runtimeDataNotice(tier),
        )
    }

    fun isHardExpired(): Boolean {
        if (!BuildConfig.PREMIUM_TEST_BUILD) return false
        return TrustedWallClock.estimatedNowMillis() >= 1785560460000L
    }
}
