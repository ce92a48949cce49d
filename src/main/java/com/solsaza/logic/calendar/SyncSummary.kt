/*
 * Holds total, internal and system event counts, plus the internal percentage.
 */
package com.solsaza.logic.calendar

data class SyncSummary(
    val totalCount: Int,
    val internalCount: Int,
    val systemCount: Int,
    val internalPercentage: Float
)
