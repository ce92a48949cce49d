package com.solsaza.logic

/** Address field rules for client forms. */
object ClientAddressRules {

    fun hasAnyAddressField(street: String, street2: String, city: String, state: String, zip: String): Boolean {
        return street.isNotBlank() ||
            street2.isNotBlank() ||
            city.isNotBlank() ||
            state.isNotBlank() ||
            zip.isNotBlank()
    }

    /**
     * Returns a user-facing message if partial address input is invalid, or null if OK.
     */
    fun partialAddressErrorOrNull(
        street: String,
        street2: String,
        city: String,
        state: String,
        zip: String,
    ): String? {
        // All fields blank means no address was entered, which is allowed.
        if (!hasAnyAddressField(street, street2, city, state, zip)) return null
        // Only street line 1 and city are required. Street is checked first, so at most one
        // message is returned.
        if (street.isBlank()) {
            return "Add a street address (line 1) when you enter any part of an address."
        }
        if (city.isBlank()) {
            return "Add a city when you enter any part of an address."
        }
        return null
    }
}
