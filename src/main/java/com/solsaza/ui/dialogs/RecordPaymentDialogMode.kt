package com.solsaza.ui.dialogs

/**
 * [CHOOSE] — pick Paid in full vs Partial.
 * [PARTIAL_ONLY] — custom amount path only.
 * [PAID_IN_FULL_ONLY] — confirm full settlement only.
 */
enum class RecordPaymentDialogMode {
    CHOOSE,
    /**
     * Each _ONLY mode fixes the outcome to one RecordPaymentChoice.
     */
    PARTIAL_ONLY,
    PAID_IN_FULL_ONLY
}
