/*
 * Holds a quote's lifecycle and schedule fields as one immutable value, where null means no
 * recorded value, and data-class equality compares every field.
 */
package com.welbelix.solsaza

private data class QuoteLifecycleUndoSnapshot(
    val approvedAt: String?,
    val declinedAt: String?,
    val invoiceSentAt: String?,
    val isApprovedState: Boolean,
    val isLocked: Boolean,
    val isPaid: Boolean,
    val jobCompletedAt: String?,
    val lastSentAt: String?,
    val lastSentContentHash: Int?,
    val paidAt: String?,
    val scheduleRecurrenceRule: String?,
    val scheduledDate: String?,
    val scheduledStartEpochMillis: Long?,
    val scheduledDurationMinutes: Int?,
    val sentToCustomerAt: String?,
    val thankYouSentAt: String?
)
