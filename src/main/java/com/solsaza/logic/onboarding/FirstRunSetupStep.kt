/*
 * Ordered first-run setup states; requiredSetupStep returns the earliest unmet one.
 */
package com.solsaza.logic.onboarding

enum class FirstRunSetupStep {
    IncompleteProfile,
    NeedsClient,
    NeedsQuote,
    Complete;
}
