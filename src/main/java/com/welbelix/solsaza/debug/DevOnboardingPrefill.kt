/*
 * Holds fixed values for filling the onboarding and Activate form fields in debug runs. Every
 * member is a compile-time string constant.
 */
package com.welbelix.solsaza.debug

/**
 * Debug-only defaults for onboarding / Activate forms.
 */
internal object DevOnboardingPrefill {
    const val EMAIL = "owner@prefill.example"
    const val MASTER_PASSWORD = "CHANGE_ME_PASSWORD"
    const val SCRATCH_PIN = "000000"
    const val BUSINESS_NAME = "Sample Trades Company"
    const val OWNER_NAME = "Jordan Sample"
    const val STREET = "100 Example St."
    const val CITY = "Springfield"
    const val STATE = "TX"
    const val ZIP = "12345"
    /**
     * Ten digits with no separators.
     */
    const val PHONE_NANP = "2025550143"
}
