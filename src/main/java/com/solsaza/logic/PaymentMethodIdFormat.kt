/*
 * Flags typed payment-method IDs as bad emails or bad phone numbers and rewrites them for storage.
 * Each check returns false early until the input plainly looks like its own kind, so half-typed
 * input is not flagged.
 */
package com.solsaza.logic

/** Inline validation / light formatting for Profile payment method IDs. */
object PaymentMethodIdFormat {
    fun emailInvalidWhenContainsAt(s: String): Boolean {
        val t = s.trim()
        if (!t.contains('@')) {
            return false
        }
        if (isPaymentHandleAtUsername(t)) {
            return false
        }
        // Only text with a dot after the `@` is judged as an email, so "name@host" stays unflagged
        // while the user is still typing.
        if (!t.substringAfter('@').contains('.')) {
            return false
        }
        return t.isNotEmpty() && !EmailValidation.isValid(t)
    }

    /** Venmo/Cash App style `@handle` with no domain. */
    private fun isPaymentHandleAtUsername(value: String): Boolean {
        if (!value.startsWith('@')) {
            return false
        }
        val rest = value.substring(1)
        return rest.isNotEmpty() && !rest.contains('@') && !rest.contains('.')
    }

    fun phoneInvalidWhenNanpSized(s: String): Boolean {
        if (s.contains('@')) {
            return false
        }
        val d = PhoneNumberFormat.nanpDigitsStored(s)
        if (d.length != 10) {
            return false
        }
        return !PhoneNumberFormat.isValidNanpOrBlank(s)
    }

    fun normalizeInput(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) {
            return ""
        }
        if (t.contains('@')) {
            return ProfileTextFormat.normalizeEmail(t)
        }
        // Text containing letters or other symbols, such as "jo123", comes back trimmed but
        // otherwise unchanged.
        if (!Regex("""^[\d\s()\-.+]*$""").matches(t)) {
            return t
        }
        val d = PhoneNumberFormat.nanpDigitsStored(t)
        if (d.length != 10) {
            return t
        }
        // For example, "+1 555 234 5678" reduces to the digits "5552345678" and becomes "(555)
        // 234-5678".
        return PhoneNumberFormat.formatNanp(d)
    }
}
