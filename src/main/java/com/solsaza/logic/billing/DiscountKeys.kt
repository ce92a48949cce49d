/*
 * Holds the string keys for the military, senior and responder discount rates.
 */
package com.solsaza.logic.billing

/**
 * Standard discount segment keys.
 */
object DiscountKeys {
    const val MILITARY_DISCOUNT = "DS_MILITARY_RATE"
    const val SENIOR_DISCOUNT = "DS_SENIOR_RATE"
    const val RESPONDER_DISCOUNT = "DS_RESPONDER_RATE"
}
