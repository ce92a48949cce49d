package com.welbelix.solsaza.billing

import com.welbelix.solsaza.BuildConfig
import com.solsaza.core.UserTier

/**
 * Shared resolver for a synthetic [UserTier] when the app is not allowed to rely on Google Play.
 *
 * Used for Basic-only flavors and internal premium test builds that avoid Play Billing.
 */
object BuildAssumedTier {

    private fun eligibleForTestAssumption(): Boolean =
        BuildConfig.DEBUG || BuildConfig.PREMIUM_TEST_BUILD

    /**
     * Keys are trimmed and case-insensitive. Empty, OFF, PLAY and unknown keys all give null,
     * meaning defer to Play. PRO is accepted as PROFESSIONAL.
     */
    private fun parseTestAssumedUserTier(raw: String): UserTier? {
        val key = raw.trim().uppercase()
        if (key.isEmpty() || key == "OFF" || key == "PLAY") return null
        return when (key) {
            "BASIC" -> UserTier.BASIC
            "PREMIUM" -> UserTier.PREMIUM
            "PROFESSIONAL", "PRO" -> UserTier.PROFESSIONAL
            else -> null
        }
    }

    /** Non-null when this build uses a fixed tier without Play Billing (Basic catalog or internal test tier). */
    fun resolvedOrNull(): UserTier? {
        // Basic-only builds win over the test flags and always resolve to BASIC, even in debug or
        // premium test builds.
        if (BuildConfig.BASIC_ONLY) return UserTier.BASIC
        if (!eligibleForTestAssumption()) return null
        return parseTestAssumedUserTier("PREMIUM")
    }

    /** True when this build treats tier as sealed without Play. */
    fun tierSealedWithoutPlay(): Boolean = resolvedOrNull() != null

    /**
     * Fail-fast guard for non-debug builds: neither the premium test flag nor an assumed tier
     * may be active.
     */
    fun assertRetailBuildSafe() {
        // Debug builds skip both checks below.
        if (BuildConfig.DEBUG) return
        check(!BuildConfig.PREMIUM_TEST_BUILD) {
            "PREMIUM_TEST_BUILD must be false on non-debug builds"
        }
        val raw = "PREMIUM".trim().uppercase()
        check(raw.isEmpty() || raw == "OFF" || raw == "PLAY") {
            "TEST_ASSUMED_USER_TIER must be OFF on release builds (was $raw)"
        }
    }
}
