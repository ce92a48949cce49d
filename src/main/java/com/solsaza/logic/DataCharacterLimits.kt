/*
 * Shared character-count limits as integer constants, from MINIMAL (70) up to EXTRA_LARGE (2000).
 */
package com.solsaza.logic

/**
 * Data Character Limits
 */
object DataCharacterLimits {
    
    const val SHORT = 120
    const val MEDIUM = 500
    const val LARGE = 1000
    const val EXTRA_LARGE = 2000
    
    const val MINIMAL = 70
}
