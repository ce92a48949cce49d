/*
 * Lists payment methods; NONE prints as an empty document label.
 */
package com.solsaza.logic.financial

enum class PaymentMethod {
    CREDIT_CARD,
    BANK_TRANSFER,
    CASH,
    NONE
}
