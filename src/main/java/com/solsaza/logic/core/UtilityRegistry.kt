/*
 * Flags event titles as non-billable by personal keywords and formats amounts as dollar strings,
 * masking them in privacy mode.
 */
package com.solsaza.logic.core

class UtilityRegistry {
    private val personalKeywords =
        listOf("generator", "registration", "trash", "mounjaro", "hotel", "skydiving")
    var isPrivacyModeEnabled = false

    fun isBillable(eventTitle: String): Boolean {
        val titleLower = eventTitle.lowercase()
        // A case-insensitive substring match, so Hotel Checkout is not billable.
        return personalKeywords.none { titleLower.contains(it) }
    }

    fun formatCurrency(amount: Double): String {
        // Rounds half away from zero before truncating, so 0.125 gives 13 cents and -0.125 gives
        // -13.
        val totalCents = (amount * 100.0 + (if (amount >= 0) 0.5 else -0.5)).toLong()
        val isNegative = totalCents < 0
        val absCents = if (isNegative) -totalCents else totalCents
        val dollars = absCents / 100
        val cents = absCents % 100
        val formatted = "$dollars.${cents.toString().padStart(2, '0')}"
        if (isPrivacyModeEnabled) return if (isNegative) "-$**,***.**" else "$**,***.**"
        return if (isNegative) "-$$formatted" else "$$formatted"
    }
}
