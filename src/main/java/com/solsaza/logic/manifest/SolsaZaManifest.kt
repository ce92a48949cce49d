/*
 * Groups fixed app-wide settings as constants and read-only values; nothing here computes with
 * them.
 */
package com.solsaza.logic.manifest

object SolsaZaManifest {
    const val APP_NAME = "N78-Ops"
    
    const val REVENUE_GOAL = 30000.0
    const val TAX_RATE = 0.25
    
    const val DEFAULT_ALARM_MINS = 120
    val EXCLUSION_LIST = listOf(
        "generator", "trash", "mounjaro", 
        "registration", "hotel", "skydiving", 
        "birthday", "anniversary"
    )
    
    /**
     * The literal exceeds Int range, so this constant is a Long.
     */
    const val PRIMARY_COLOR = 0xFFFFD600
    
    val AUTH_REQUIRED_FOR_UNMASK = true
    val AUTO_LOCK_NOTES_ON_EXIT = true
}
