/*
 * Implements the shared AppBuildConfig interface with values taken from the generated BuildConfig
 * fields; each getter reads its source again on every access.
 */
package com.welbelix.solsaza.platform

import com.welbelix.solsaza.BuildConfig
import com.welbelix.solsaza.billing.BuildAssumedTier
import com.solsaza.ui.AppBuildConfig

object AndroidAppBuildConfig : AppBuildConfig {
    override val appVersionDisplayLabel: String get() = BuildConfig.VERSION_NAME
    override val enableFirstRunOnboarding: Boolean get() = BuildConfig.ENABLE_FIRST_RUN_ONBOARDING
    override val basicOnly: Boolean get() = BuildConfig.BASIC_ONLY
    override val debug: Boolean get() = BuildConfig.DEBUG
    /**
     * Premium is granted automatically whenever BuildAssumedTier.tierSealedWithoutPlay() returns
     * true, and that result is not cached.
     */
    override val autoGrantPremiumTier: Boolean get() = BuildAssumedTier.tierSealedWithoutPlay()
    override val skipLegalAcceptanceGate: Boolean get() = BuildConfig.SKIP_LEGAL_ACCEPTANCE_GATE
    override val premiumTestBuild: Boolean get() = BuildConfig.PREMIUM_TEST_BUILD
    /**
     * Unlike the other flags, this expiry is a fixed epoch-millisecond constant rather than a
     * BuildConfig field.
     */
    override val premiumTestHardStopExpiryAtEpochMs: Long get() = 1785560460000L
    override val enableDiagnosticsSurfaces: Boolean get() = BuildConfig.ENABLE_DIAGNOSTICS_SURFACES
}
