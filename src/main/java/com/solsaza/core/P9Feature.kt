package com.solsaza.core

/**
 * Features gated by commercial tier.
 */
enum class P9Feature {
    /** Full quote builder & document completion. */
    QUOTE_BUILDER,

    /** Saved client directory. */
    CLIENT_REGISTRY,

    /** Dashboard with performance pulse. */
    DASHBOARD_PULSE,

    /** Email/SMS messaging center. */
    COMMUNICATION_HUB,

    /** Encrypted identity vault. */
    IDENTITY_VAULT,

    /** Data trends and business comparisons. */
    ADVANCED_ANALYTICS,

    /** Sales tax/VAT calculation. */
    TAX_CALCULATION,

    /** Detailed reporting and monthly summaries. */
    DETAILED_REPORTING,

    /** Cloud backup / sync flows. */
    CLOUD_BACKUP_SYNC,

    /** Item/service catalog for line-item pricing. */
    ITEM_CATALOG,

    /** Help center content. */
    HELP_CENTER,

    /** Paid operational reports. */
    PREMIUM_REPORTS,

    /** Task list. */
    TASK_MANAGEMENT,

    /** "Today's Jobs" preview and job photos. */
    TODAY_AND_JOB_PHOTOS,

    /** Tax jurisdictions for delivery jobs. */
    TAX_DELIVERY_JURISDICTIONS,

    /** Accounts receivable: payments and outstanding receivables. */
    AR_RECEIVABLES,

    /** Scheduled accounts receivable follow-up automation. */
    AR_CHASE_AUTOMATION,

    /** Deposit invoices and balances. */
    DEPOSIT_SCHEDULE,

    /** Milestone planning and invoices. */
    MILESTONE_PAYMENTS,

    /** Scheduled backup via the Storage Access Framework. */
    SCHEDULED_SAF_BACKUP,
}
