/*
 * Suspending backup contract: upload named bytes or download the latest, which may be null, each
 * wrapped in Result.
 */
package com.solsaza.logic

interface CloudSyncProvider {
    suspend fun uploadBackup(fileName: String, fileData: ByteArray): Result<String>
    suspend fun downloadLatestBackup(): Result<ByteArray?>
}
