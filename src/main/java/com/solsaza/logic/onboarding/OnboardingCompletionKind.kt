/*
 * A two-value enum with no data or behavior of its own.
 */
package com.solsaza.logic.onboarding

enum class OnboardingCompletionKind {
    FinishWithFirstQuote,

    FinishToDashboard,
}
