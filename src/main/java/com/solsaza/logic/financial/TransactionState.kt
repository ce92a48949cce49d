package com.solsaza.logic.financial

/** Lifecycle states of a quote, its invoice and its receipt. */
enum class TransactionState {
    QUOTE_DRAFT,
    QUOTE_SENT,
    QUOTE_EXPIRED,
    INVOICE_UNPAID,
    INVOICE_PARTIALLY_PAID,
    INVOICE_OVERDUE,
    RECEIPT_SETTLED,
    RECEIPT_REFUNDED
}
