package com.solsaza.logic

/**
 * Light validation for contact / company-rep style names (not company names).
 * Allows letters, spaces, apostrophes, hyphens, periods and middle dots.
 */
object PersonNameValidation {
    const val MIN_LEN = 2
    const val MAX_LEN = 70

    fun isValid(s: String): Boolean {
        val t = s.trim()
        if (t.length < MIN_LEN || t.length > MAX_LEN) {
            return false
        }
        // Length is checked after trimming; any Unicode letter passes, so accented names are
        // accepted while digits and commas fail.
        return t.all { c ->
            c.isLetter() || c == ' ' || c == '\'' || c == '\u2019' || c == '-' || c == '.' || c == '\u00b7'
        }
    }
}
