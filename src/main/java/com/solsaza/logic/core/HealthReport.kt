/*
 * Holds duplicate and conflict counts, a go-ahead flag and warning texts.
 */
package com.solsaza.logic.core

data class HealthReport(
    val duplicateCount: Int,
    val conflictCount: Int,
    val isSafeToProceed: Boolean,
    val warnings: List<String>
)
