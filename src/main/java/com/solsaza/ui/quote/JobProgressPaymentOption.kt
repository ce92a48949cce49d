package com.solsaza.ui.quote

/**
 * Declaration order puts PARTIAL_PAID between COMPLETED and PAID_IN_FULL; ordinals follow it.
 */
enum class JobProgressPaymentOption {
    COMPLETED,
    /** Customer has already paid part but not in full. */
    PARTIAL_PAID,
    PAID_IN_FULL,
}
