/*
 * Holds a projected year-end gross and tax, plus a velocity value, all as Double.
 */
package com.solsaza.logic

data class YearEndEstimate(
    val projectedGross: Double,
    val projectedTax: Double,
    val velocity: Double,
)
