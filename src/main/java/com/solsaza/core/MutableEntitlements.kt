/*
 * Entitlements with a writable Basic-only flag and a tier setter.
 */
package com.solsaza.core

interface MutableEntitlements : Entitlements {
    override var basicOnlyEdition: Boolean

    fun setUserTier(tier: UserTier)
}
