/*
 * Enumerates stages of a milestone payment pipeline, from none through fully paid.
 */
package com.solsaza.logic.billing

enum class MilestonePipelineStatus {
    NONE,
    DEPOSIT_REQUESTED,
    DEPOSIT_PAID,
    BALANCE_DUE,
    PAID,
}
