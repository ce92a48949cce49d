package com.solsaza.logic.billing

/**
 * Visual metadata for the Quote Grid.
 */
object QuoteRegistry {
    // Header colors
    const val TextColor: Long = 0xFF1F2937
    const val LineColor: Long = 0xFFCCCCCC
    const val HeaderBackground: Long = 0xFFF1F5F9

    // Column weights
    const val ColumnWeightItem = 0.15f
    /**
     * The three weights sum to 1.0 (0.15 + 0.6 + 0.25), so they fill the full row width.
     */
    const val ColumnWeightDesc = 0.6f
    const val ColumnWeightPrice = 0.25f
}
