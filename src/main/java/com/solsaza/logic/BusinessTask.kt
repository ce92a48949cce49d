/*
 * Immutable task record with optional scheduling, client or quote links, and completion and
 * dismissal flags.
 */
package com.solsaza.logic

import kotlinx.serialization.Serializable

/**
 * When decoding, any field that has a default may be absent and takes that value.
 */
@Serializable
data class BusinessTask(
    val id: String,
    val title: String,
    val description: String = "",
    val dueDate: String? = null,
    val durationMinutes: Int = 0,
    val scheduledStartMinutesFromMidnight: Int? = null,
    val linkedClientId: String? = null,
    val linkedQuoteId: String? = null,
    val isCompleted: Boolean = false,
    val dismissedFromActive: Boolean = false,
    val createdAt: Long = 0L
)
