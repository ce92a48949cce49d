/*
 * Two choices for recording a payment: full settlement or a partial amount.
 */
package com.solsaza.ui.dialogs

enum class RecordPaymentChoice {
    PAID_IN_FULL,
    PARTIAL
}
