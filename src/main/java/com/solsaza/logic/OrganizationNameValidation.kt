/*
 * Checks organization names after stripping Windows-forbidden characters. So "A/B" is checked as
 * "AB", and input made only of such characters counts as blank.
 */
package com.solsaza.logic

/**
 * Validates an optional organization name; a blank name is accepted.
 */
object OrganizationNameValidation {
    const val MIN_LEN = 2
    const val MAX_LEN = 120

    private val allowedSymbol = setOf('.', '-', '_', ',', '&', '+', '#', '(', ')', '/', '\'', '\u2019')

    fun isValidOrBlank(s: String): Boolean {
        val t = PathSafeText.stripWindowsForbidden(s)
        if (t.isEmpty()) return true
        // The length is measured after stripping and trimming.
        if (t.length !in MIN_LEN..MAX_LEN) return false
        // At least one letter or digit is required, so "--" fails.
        if (!t.any { it.isLetter() || it.isDigit() }) return false
        return t.all { c -> c.isLetterOrDigit() || c.isWhitespace() || c in allowedSymbol }
    }
}
