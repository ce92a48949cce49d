package com.solsaza.core

/** Active entitlement authority — defaults to production [FeatureManager]; tests may install doubles. */
object EntitlementsHolder {
    private var testOverride: Entitlements? = null

    /**
     * An installed double wins over FeatureManager until clearTestingOverride is called.
     */
    fun get(): Entitlements = testOverride ?: FeatureManager

    fun installForTesting(entitlements: Entitlements) {
        testOverride = entitlements
    }

    fun clearTestingOverride() {
        testOverride = null
    }
}
