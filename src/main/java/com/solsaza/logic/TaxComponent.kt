/*
 * Pairs a tax name with its numeric rate.
 */
package com.solsaza.logic

data class TaxComponent(
    val name: String,
    val rate: Double,
)
