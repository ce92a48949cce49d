/*
 * Serializable set of rules that decide when a payment milestone falls due.
 */
package com.solsaza.logic.billing

import kotlinx.serialization.Serializable

@Serializable
enum class MilestoneDueRule {
    ON_APPROVAL,
    ON_JOB_DATE,
    ON_COMPLETION,
    CALENDAR_DATE,
}
