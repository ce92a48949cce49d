package com.solsaza.logic

/**
 * Quote document / fulfillment lifecycle.
 */
enum class QuoteStatus(val displayName: String) {
    /**
     * Ordinal follows declaration order, so reordering entries changes ordinal and compareTo
     * results; displayName is the shown label.
     */
    PAID("Paid in full"),
    /** Some, but not all, of the quote total has been paid. */
    PARTIAL_PAID("Partial paid"),
    /** Refund(s) have been issued against this quote. */
    REFUNDED("Refunded"),
    SENT("Sent"),
    APPROVED("Approved"),
    /** Job is booked on the calendar and has an operational date. */
    SCHEDULED("Scheduled"),
    DECLINED("Declined"),
    EXPIRED("Expired"),
    COMPLETED("Completed"),
    /** Consolidated invoice has been sent to the client. */
    INVOICE_SENT("Invoice sent"),
    DRAFT("Draft"),
    LOCKED("Locked"),
}
