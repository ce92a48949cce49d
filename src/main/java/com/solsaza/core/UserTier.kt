package com.solsaza.core

/**
 * Subscription or trial tier. Order is weakest → strongest.
 */
enum class UserTier {
    /**
     * Declaration order sets ordinal and compareTo, so a new tier must be inserted at its rank.
     */
    BASIC,
    PROFESSIONAL,
    PREMIUM,
}
