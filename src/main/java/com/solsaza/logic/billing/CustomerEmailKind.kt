/*
 * The three kinds of customer email: quote, invoice and receipt.
 */
package com.solsaza.logic.billing

enum class CustomerEmailKind {
    QUOTE,
    INVOICE,
    RECEIPT
}
