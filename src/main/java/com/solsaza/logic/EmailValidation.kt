/*
 * Checks whether a typed or pasted address has a plausible local@domain shape. The input is
 * normalized first: a mailto: prefix, query or fragment, angle-bracket wrapper, control and
 * invisible characters, and trailing punctuation are removed.
 */
package com.solsaza.logic

/**
 * Conservative email shape check; blank input counts as valid.
 */
object EmailValidation {
    private val ZERO_WIDTH = setOf('\uFEFF', '\u200B', '\u200C', '\u200D')
    private val UNICODE_SPACES = setOf('\u00A0', '\u202F', '\u2007', '\u2060')
    private val LOCAL_PART = Regex("^[A-Za-z0-9+_.'-]+$")
    /**
     * Dot-separated labels with no leading or trailing hyphen, ending in an alphabetic top-level
     * label of 2 to 63 letters.
     */
    private val DOMAIN = Regex(
        "^[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,63}$"
    )

    fun isValid(email: String): Boolean {
        val t = sanitizeForValidation(email)
        if (t.isEmpty()) return true
        val at = t.indexOf('@')
        // Rejects input with no @, with @ as the first character, or with more than one @.
        if (at <= 0 || at != t.lastIndexOf('@')) return false
        val local = t.substring(0, at)
        val domain = t.substring(at + 1)
        if (local.isEmpty() || domain.isEmpty()) return false
        if (!LOCAL_PART.matches(local)) return false
        return DOMAIN.matches(domain)
    }

    internal fun sanitizeForValidation(raw: String): String {
        var t = raw.trim()
        if (t.startsWith("mailto:", ignoreCase = true)) {
            t = t.substring(7).trim()
        }
        t = t.substringBefore('?').substringBefore('#').trim()
        val bracketed = Regex("<([^>]+)>").find(t)?.groupValues?.get(1)?.trim()
        if (!bracketed.isNullOrEmpty() && bracketed.contains('@')) {
            t = bracketed
        }
        t = t.filter { ch ->
            !ch.isISOControl() && ch !in ZERO_WIDTH && ch !in UNICODE_SPACES
        }.trim()
        return t.trimEnd('.', ',', ';', ':')
    }
}
