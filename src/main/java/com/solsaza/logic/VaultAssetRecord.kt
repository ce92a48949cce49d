/*
 * Serializable record of a stored file's name, path and type.
 */
package com.solsaza.logic

import kotlinx.serialization.Serializable

@Serializable
data class VaultAssetRecord(
    val fileName: String,
    val filePath: String,
    val fileType: String
)
