/*
 * Holds the captions for the five address fields of the business profile form, with one preset per
 * screen. The two presets differ only in the state and ZIP captions.
 */
package com.solsaza.ui.screens

data class BusinessProfileAddressLabels(
    val street: String,
    val street2: String,
    val city: String,
    val state: String,
    val zip: String,
) {
    companion object {
        fun settings() = BusinessProfileAddressLabels(
            street = "Street address",
            street2 = "Apt / suite",
            city = "City",
            state = "State",
            zip = "ZIP code",
        )

        fun onboarding() = BusinessProfileAddressLabels(
            street = "Street address",
            street2 = "Apt / suite",
            city = "City",
            state = "State / region",
            zip = "ZIP / postal code",
        )
    }
}
