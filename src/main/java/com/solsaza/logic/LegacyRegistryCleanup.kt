/*
 * Deletes a fixed list of payment-related keys from a RegistryManager, checking and removing them
 * one at a time.
 */
package com.solsaza.logic

/**
 * Purges registry keys left by removed payment integrations.
 */
object LegacyRegistryCleanup {
    private val obsoletePaymentIntegrationKeys = listOf(
        "STRIPE_PUBLISHABLE_KEY",
        "STRIPE_PUBLISHABLE_KEY_LIVE",
        "STRIPE_PUBLISHABLE_KEY_TEST",
        "STRIPE_PUBLISHABLE_KEY_DEBUG",
        "PUBLISHABLE_KEY",
        "PAYMENT_BACKEND_BASE_URL",
        "STRIPE_BACKEND_BASE_URL",
        "STRIPE_BACKEND_URL",
        "MERCHANT_BACKEND_BASE_URL",
        "MERCHANT_BACKEND_URL",
        "CARD_PAYMENT_BACKEND_URL",
        "SolsaZa_STRIPE_PUBLISHABLE_KEY",
        "SolsaZa_PAYMENT_BACKEND_BASE_URL",
    )

    /**
     * A key is removed only when loadData returns non-null for it. Keys that load as null get no
     * removeData call.
     */
    fun purgeRemovedPaymentIntegrationKeys(registry: RegistryManager) {
        obsoletePaymentIntegrationKeys.forEach { key ->
            if (registry.loadData(key) != null) {
                registry.removeData(key)
            }
        }
    }
}
