package com.solsaza.logic

/** US/Canada NANP display and validation for phone-style fields. */
object PhoneNumberFormat {
    fun digitsOnly(s: String): String = s.filter(Char::isDigit)

    /** Strips leading US country code `1` when the string is a normal 11-digit NANP number. */
    fun nanpDigitsStored(s: String): String {
        // Caps the result at 10 digits: "12025550123" becomes "2025550123", and "202555012399"
        // becomes "2025550123".
        return nanpNationalDigits(s).take(10)
    }

    /** The digits without a leading US country code `1` on an 11-digit number, uncapped. */
    private fun nanpNationalDigits(s: String): String {
        val d = digitsOnly(s)
        return if (d.length == 11 && d.startsWith("1")) {
            d.drop(1)
        } else {
            d
        }
    }

    /** `(aaa) xxx-yyyy` as the user types digits (10-digit cap). */
    fun formatNanp(input: String): String {
        val d = nanpDigitsStored(input)
        if (d.isEmpty()) {
            return ""
        }
        val out = StringBuilder()
        // Partial input formats as it grows: "202" gives "(202", "2025" gives "(202) 5", and ten
        // digits give "(202) 555-0123".
        d.forEachIndexed { index, ch ->
            when (index) {
                0 -> {
                    out.append("(").append(ch)
                }
                3 -> {
                    out.append(") ").append(ch)
                }
                6 -> {
                    out.append("-").append(ch)
                }
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    /**
     * Empty input counts as valid here; isValidNanpRequired rejects it.
     */
    fun isValidNanpOrBlank(s: String): Boolean {
        val d = nanpNationalDigits(s)
        if (d.isEmpty()) {
            return true
        }
        return isValidNanpDigits(d)
    }

    fun isValidNanpRequired(s: String): Boolean {
        val d = nanpNationalDigits(s)
        return d.length == 10 && isValidNanpDigits(d)
    }

    /**
     * The area code and the exchange must both start with 2 to 9, so "1025550123" and "2021550123"
     * fail.
     */
    private fun isValidNanpDigits(d: String): Boolean {
        if (d.length != 10) {
            return false
        }
        val first = d[0]
        if (first !in '2'..'9') {
            return false
        }
        val fourth = d[3]
        return fourth in '2'..'9'
    }
}
