/*
 * String constants; salesTaxDecimal and federalReserveDecimal equal the fallbacks that
 * OnboardingManager.completeSetup writes for blank rates.
 */
package com.solsaza.logic.onboarding

/**
 * Fast-path guided onboarding quote defaults.
 */
object OnboardingFastPathPolicy {

    const val DEFAULT_DOWN_PAYMENT_FRACTION = "0"

    const val DEFAULT_SALES_TAX_PERCENT = "0"

    const val DEFAULT_FEDERAL_RESERVE_PERCENT = "25"

    const val DEFAULT_PAYMENT_TERMS = "DUE_ON_COMPLETION"
    const val ZERO_DISCOUNT = "0.0"

    val salesTaxDecimal: String = "0.0825"

    val federalReserveDecimal: String = "0.25"
}
