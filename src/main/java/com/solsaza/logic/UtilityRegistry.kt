/*
 * Classifies event titles as billable unless they contain a personal keyword, and formats dollar
 * amounts. When the public privacy flag is on, amounts are masked.
 */
package com.solsaza.logic

class UtilityRegistry {
    var isPrivacyModeEnabled: Boolean = false

    private val personalKeywords = listOf(
        "generator", "registration", "trash", "mounjaro",
        "hotel", "birthday", "anniversary", "skydiving"
    )

    /**
     * Matches keywords case-insensitively as substrings anywhere in the title.
     */
    fun isBillable(eventTitle: String): Boolean {
        val titleLower = eventTitle.lowercase()
        // Check if the title contains any of the personal exclusions
        val isPersonal = personalKeywords.any { titleLower.contains(it) }
        return !isPersonal
    }

    fun formatCurrency(amount: Double): String {
        // Masked output is one fixed string, whatever the amount.
        return if (isPrivacyModeEnabled) "$**,***.**" else "$${formatDecimals(amount)}"
    }

    private fun formatDecimals(amount: Double): String {
        // Rounds to whole cents half-to-even, then splits into dollars and zero-padded cents: -3.5
        // gives 350 cents, printed as -3.50.
        val totalCents = Math.rint(amount * 100.0).toLong()
        val negative = totalCents < 0L
        val absCents = kotlin.math.abs(totalCents)
        val dollars = absCents / 100
        val cents = absCents % 100
        val body = "$dollars.${cents.toString().padStart(2, '0')}"
        return if (negative) "-$body" else body
    }
}
