package com.solsaza.logic

import android.content.Context
import java.io.File
import java.io.FileNotFoundException

class DataVaultManager(context: Any) {
    /**
     * A non-Context argument throws ClassCastException when constructed.
     */
    private val context: Context = context as Context

    // Saves a raw byte stream (like a file) as a new item in the Data Vault
    @Throws(FileNotFoundException::class)
    fun saveAssetToInternalStorage(fileName: String, bytes: ByteArray): String {
        // A file with the same prefixed name is overwritten.
        val outputFile = File(context.filesDir, "vault_" + fileName)
        outputFile.writeBytes(bytes)
        return outputFile.absolutePath
    }

    // Deletes a stored asset by its path
    fun deleteAsset(filePath: String): Boolean {
        val file = File(filePath)
        // Returns false when the file is missing or cannot be deleted.
        return file.delete()
    }
}
