/*
 * Wraps a backup payload with its format number, export time and SHA-256 hex.
 */
package com.solsaza.logic.export

import kotlinx.serialization.Serializable

@Serializable
data class SolsaZaBackupEnvelope(
    val format: Int = 1,
    val exportDate: Long,
    val payload: SolsaZaBackup,
    val payloadSha256Hex: String,
)
