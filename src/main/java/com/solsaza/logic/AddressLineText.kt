package com.solsaza.logic

/**
 * Sanitizes and validates one-line postal fields before they are stored.
 *
 * Rules (see [validateClientStreetCityLengths]):
 * - **Street** and **street2**: up to 120 characters each after [sanitizeForStorage].
 * - **City**: up to 70 characters after [sanitizeForStorage].
 *
 * ### What the sanitizer removes
 * - **Zero-width and formatting marks** (U+200B, U+200C, U+200D, U+FEFF) that do not render but still count as characters.
 * - **Control characters**. Tab, CR and LF are **not** kept in these fields; they collapse like other spaces.
 * - **Whitespace** (including ASCII space, NBSP, ideographic space): each run of such whitespace becomes a **single ASCII space**.
 * - **Leading and trailing spaces** are trimmed.
 *
 * Characters that are not whitespace, not zero-width marks, and not ISO control characters are appended as-is (e.g. `# - ' ,` for addresses).
 */
internal object AddressLineText {
    /**
     * Cleans a single line for storage and for length counting.
     * - Strips zero-width characters and control characters other than tab, CR and LF.
     * - Replaces runs of whitespace (tab, CR and LF included) with a single ASCII space.
     * - Trims leading and trailing spaces after those rules.
     */
    fun sanitizeForStorage(s: String): String {
        val sb = StringBuilder()
        var lastWasSpace = false
        fun emitSpace() {
            // Nothing is emitted while the buffer is empty, so leading whitespace never produces a
            // leading space.
            if (sb.isEmpty()) return
            if (!lastWasSpace) {
                sb.append(' ')
                lastWasSpace = true
            }
        }
        for (ch in s) {
            when {
                ch == '\u200B' || ch == '\u200C' || ch == '\u200D' || ch == '\uFEFF' -> { /* drop */ }
                // Control characters are checked before general whitespace, so tab, CR and LF
                // collapse like spaces while other controls vanish.
                ch.isISOControl() ->
                    when (ch) {
                        '\t', '\n', '\r' -> emitSpace()
                        else -> { /* drop */ }
                    }
                ch.isWhitespace() -> emitSpace()
                else -> {
                    sb.append(ch)
                    lastWasSpace = false
                }
            }
        }
        // Trimming removes the single trailing space a whitespace-ending input leaves, e.g. "
        // 12\tMain  St \n" becomes "12 Main St".
        return sb.toString().trim()
    }

    /**
     * Validates street, optional street2, and city after sanitization.
     * @return a user-facing message, or `null` if all three are within limits.
     */
    fun validateClientStreetCityLengths(
        street: String,
        street2: String,
        city: String,
    ): String? {
        val st = sanitizeForStorage(street)
        val st2 = sanitizeForStorage(street2)
        val ci = sanitizeForStorage(city)
        // Limits apply to the sanitized form that is stored. Only the first failing field is
        // reported.
        if (st.length > 120) {
            return "Street address lines are limited to 120 characters (after removing odd spaces or control characters)."
        }
        if (st2.length > 120) {
            return "Street address lines are limited to 120 characters (after removing odd spaces or control characters)."
        }
        if (ci.length > 70) {
            return "City is limited to 70 characters (after removing odd spaces or control characters)."
        }
        return null
    }
}
