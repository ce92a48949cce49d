/*
 * Lists the actions QuoteLifecycleActionRegistry can recommend; a null result there means no
 * action.
 */
package com.solsaza.logic

enum class QuoteLifecycleActionType {
    CHASE_PAYMENT,
    FINAL_INVOICE,
    LOCK_QUOTE,
    RECORD_DEPOSIT,
    RECORD_PAYMENT,
    RECORD_REFUND,
    REQUEST_BALANCE,
    SET_SCHEDULE_DATE,
    SHARE_HTML,
}
