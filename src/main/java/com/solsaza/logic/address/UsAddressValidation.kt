package com.solsaza.logic.address

object UsAddressValidation {

    private val stateCodes: Set<String> by lazy { UsStateCodes.sortedByName.map { it.code }.toSet() }

    private val stateNameToCode: Map<String, String> by lazy {
        UsStateCodes.sortedByName.associate { it.name.lowercase() to it.code }
    }

    fun isLikelyUsCountry(country: String): Boolean {
        val t = country.trim().uppercase()
        // A blank country is treated as US, so addresses without a country still get US state and
        // ZIP checks.
        if (t.isEmpty()) return true
        return t == "USA" || t == "US" || t == "U.S." || t == "U.S.A." ||
            t == "UNITED STATES" || t == "UNITED STATES OF AMERICA"
    }

    /** Blank state is allowed. Otherwise must be a US state code or full name. */
    fun isValidUsStateOrBlank(state: String): Boolean {
        val s = state.trim()
        if (s.isEmpty()) return true
        val upper = s.uppercase()
        // Any two-letter input is checked only against codes, never names, so "ny" passes.
        if (upper.length == 2) return upper in stateCodes
        return s.lowercase() in stateNameToCode
    }

    /** Blank allowed. Otherwise 5 or 9 digits after stripping non-digits. */
    fun isValidUsZipOrBlank(zip: String): Boolean {
        val t = zip.trim()
        if (t.isEmpty()) return true
        // Separators are dropped before counting, so "12345-6789" counts as nine digits.
        val digits = t.filter { it.isDigit() }
        return digits.length == 5 || digits.length == 9
    }

    /**
     * US two-letter code when applicable; empty when the state is unknown; the trimmed state when not US.
     */
    fun usStateSelectionCodeOrEmpty(country: String, state: String): String {
        if (!isLikelyUsCountry(country)) return state.trim()
        val code = canonicalUsStateForStorage(state)
        // canonicalUsStateForStorage returns unmatched input upper-cased, so the code set is
        // checked again. For example, "Ontario" yields "".
        return if (code.length == 2 && code in stateCodes) code else ""
    }

    /** Normalize state to two-letter code when it matches the USA list; else the upper-cased input. */
    fun canonicalUsStateForStorage(state: String): String {
        val s = state.trim()
        if (s.isEmpty()) return ""
        val u = s.uppercase()
        if (u.length == 2 && u in stateCodes) return u
        // Full names match case-insensitively, so "new york" becomes "NY".
        stateNameToCode[s.lowercase()]?.let { return it }
        return u
    }
}
