package com.solsaza.logic

import kotlinx.serialization.Serializable

/**
 * Local pointer to a job photo, referenced by [fileName].
 */
@Serializable
data class JobPhotoRef(
    val id: String,
    val fileName: String,
    val addedAtEpochMs: Long = 0L,
    val linkedQuoteId: String? = null,
    val note: String = "",
)
