package com.solsaza.logic.onboarding

/**
 * Persisted first-run onboarding flags (registry-backed).
 */
object OnboardingKeys {
    /**
     * Stored as "true" or "false". The other flags clear by saving "", and only "true" reads as
     * set.
     */
    const val MASTER_PASSWORD_DEFERRED = "ST_MASTER_PASSWORD_DEFERRED"
    const val FIRST_PDF_SHARED = "ST_FIRST_PDF_SHARED"
    const val PENDING_FIRST_QUOTE_CLIENT_ID = "ST_PENDING_FIRST_QUOTE_CLIENT_ID"
    /**
     * The stored key differs from this constant's name. OnboardingManager also uses the literal
     * string directly.
     */
    const val IS_SETUP_COMPLETE = "ST_SETUP_FINISHED"
    /**
     * When "true", landing on the full dashboard is preferred over the new-quote flow.
     * Cleared once any quote exists.
     */
    const val PREFER_FULL_DASHBOARD_LANDING = "ST_PREFER_FULL_DASHBOARD_LANDING"
    /** Step we already attempted auto-advance for. */
    const val AUTO_ADVANCE_SETUP_STEP = "ST_AUTO_ADVANCE_SETUP_STEP"
    /** True once the first-quote auto-open has been used. */
    const val FIRST_QUOTE_AUTO_OPEN_USED = "ST_FIRST_QUOTE_AUTO_OPEN_USED"
}
