package com.solsaza.core

/** Single source of truth — do <b>not</b> hardcode these strings elsewhere. */
object BrandConfig {
    /** Human-visible full title (UI headers, marketing strings). */
    const val APP_NAME = "N78-Ops"

    /** Shared short prefix for filenames, logs tags, and asset names. */
    const val APP_PREFIX = "N78"

    /**
     * Short brand form, separate from APP_NAME and APP_PREFIX.
     */
    const val APP_NAME_SHORT = "Nivo78"

    /** Visible version label. */
    const val APP_VERSION_DISPLAY = "0.9.0-beta3.133"

    const val APP_SLUG = "solsaza"

    /**
     * Log tag used by the platform bridges.
     */
    const val SYSTEM_TAG = "SOLSAZA"

    /**
     * Legal publisher name; change only together with the policy strings.
     */
    const val PUBLISHER_LEGAL_NAME = "Sample Publisher LLC"

    /** HTTPS URL of the published privacy policy. */
    const val PRIVACY_POLICY_WEB_URL = "https://publisher.example/privacy/"

    /** Contact address for the privacy policy. */
    const val PRIVACY_POLICY_CONTACT_EMAIL = "contact@publisher.example"

    /** Support address for feedback. */
    const val FEEDBACK_SUPPORT_EMAIL = "support@publisher.example"

    /** Subject for beta feedback mails. */
    const val BETA_FEEDBACK_MAIL_SUBJECT = "Beta2 feedback"

    /** Full address for drafting beta feedback. */
    const val BETA_FEEDBACK_RECIPIENT_EMAIL = "contact@publisher.example"
}
