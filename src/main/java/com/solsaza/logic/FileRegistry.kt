/*
 * Persists string values by key, choosing a store from the key. BACKUP and EXPORT keys become
 * encrypted files, the five registry keys become encrypted files that are verified after writing
 * and can fall back to plaintext json, and all other keys go into encrypted shared preferences.
 * The BUSINESS_PROFILE key is debounced through a main-thread Handler. Every public method, and
 * the debounced flush, runs under registryIoLock, so file replacement and preference edits from
 * different threads never interleave.
 */
package com.solsaza.logic

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File

/**
 * DUAL-LAYER STORAGE ENGINE
 *
 * Layer 1 (small): EncryptedSharedPreferences
 * Layer 2 (large): EncryptedFile under app-private storage
 *
 * Registry blobs are written as EncryptedFile payloads and verified after each write;
 * if encryption keeps failing they fall back to app-private plaintext json files.
 */
class FileRegistry(context: Any) {
    /**
     * The constructor takes Any and casts it here, so passing anything that is not a Context
     * throws ClassCastException when the registry is built.
     */
    private val context: Context = context as Context
    private val registryIoLock = Any()
    /**
     * One master key encrypts both the preference store and every payload file, so the files and
     * the preferences are readable only with this key.
     */
    private val masterKey = MasterKey.Builder(this.context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    private val sharedPrefs = EncryptedSharedPreferences.create(
        this.context,
        "N78_REGISTRY_SECURE",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    
    /**
     * Files for every file-backed key live flat in this directory, named after their keys, which
     * is why pruning and clearAll can work on the whole directory.
     */
    private val dataDir: File = this.context.filesDir.resolve("solsaza")
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the newest BUSINESS_PROFILE value that has not yet been committed; null means nothing
     * is pending.
     */
    private var profilePendingValue: String? = null
    private val profileFlushRunnable = object : Runnable {
        override fun run() {
            // The runnable runs on the main looper, so this commit blocks the main thread for as
            // long as the lock wait and the disk write take.
            synchronized(registryIoLock) {
                val value = profilePendingValue ?: return
                sharedPrefs.edit().putString(BUSINESS_PROFILE_KEY, value).commit()
                // The value is cleared only if it is still the one just written; if a different
                // value is pending, the flush is scheduled again.
                if (profilePendingValue == value) profilePendingValue = null
                else mainHandler.postDelayed(this, PROFILE_SAVE_DEBOUNCE_MS)
            }
        }
    }

    init { if (!dataDir.exists()) dataDir.mkdirs() }

    private fun isLargeDataKey(key: String): Boolean =
        key.startsWith("N78_BACKUP_") || key.startsWith("N78_EXPORT_")

    private fun isRegistryBlobKey(key: String): Boolean =
        key == "CLIENT_REGISTRY" || key == "QUOTE_REGISTRY" ||
            key == "EXPENSE_REGISTRY" || key == "INVENTORY_REGISTRY" ||
            key == "TASK_REGISTRY"

    private fun usesEncryptedRegistryFile(key: String): Boolean =
        isLargeDataKey(key) || isRegistryBlobKey(key)

    /**
     * Keys listed here are written with a blocking commit, so they are on disk before saveData
     * returns. Other preference keys use apply, which returns at once and writes in the
     * background.
     */
    private fun shouldCommitImmediately(key: String): Boolean =
        key == "LOCAL_AUDIT_LOG_V1" ||
            key == "SCHEDULE_OVERLAY_REMOVED_V1" ||
            key == "PROVISIONING_COMPLETE" ||
            key == "LEGAL_ACCEPTANCE_DISCLOSURE_VERSION" ||
            key == "ST_SETUP_FINISHED" ||
            key == "ST_MASTER_PASSWORD_DEFERRED" ||
            key == "ST_FIRST_PDF_SHARED" ||
            key == "ST_PENDING_FIRST_QUOTE_CLIENT_ID" ||
            key == "ST_PREFER_FULL_DASHBOARD_LANDING" ||
            key == "VAULT_BACKUP_PASS" ||
            key == "SEC_BACKUP_PASSWORD_REQUIRED" ||
            key == "SEC_VAULT_ENCRYPTED" || key == "SEC_MASTER_PASSWORD_ENABLED" ||
            key == "RT_SALES_TAX" || key == "RT_FED_SAVE" ||
            key == "DS_SENIOR_RATE" || key == "DS_MILITARY_RATE" || key == "DS_RESPONDER_RATE"

    private fun encryptedPayloadFile(key: String) = File(dataDir, "$key.$ENC_EXT")

    private fun plaintextRegistryFile(key: String) = File(dataDir, "$key.json")

    private fun buildEncryptedFile(file: File): EncryptedFile =
        EncryptedFile.Builder(
            context,
            file,
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()

    /**
     * The value is written to a temp file and then moved over the target, so the target file holds
     * either the old ciphertext or the new ciphertext, never a partial write.
     */
    private fun writeEncryptedPayload(key: String, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val target = encryptedPayloadFile(key)
        val temp = File(dataDir, "$key.$ENC_EXT.tmp")
        // EncryptedFile.openFileOutput refuses to open a file that already exists, so a temp file
        // left by an earlier failed write has to be removed first.
        if (temp.exists()) temp.delete()
        buildEncryptedFile(temp).openFileOutput().use { out ->
            out.write(bytes)
            out.flush()
            // fsync is attempted but its failure is ignored; flush alone has already passed the
            // bytes to the OS.
            runCatching { out.fd.sync() }
        }
        if (target.exists()) target.delete()
        // If the rename fails, the temp file is copied over the target and then deleted, which
        // gives the same end state without an atomic move.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        } else if (temp.exists()) {
            temp.delete()
        }
        pruneOldEncryptedBackupsIfNeeded(key)
    }

    private fun writePlaintextRegistryBlob(key: String, value: String) {
        // The encrypted copy is deleted first because readRegistryBlob prefers it; otherwise an
        // old encrypted blob would hide this newer plaintext one.
        encryptedPayloadFile(key).delete()
        val target = plaintextRegistryFile(key)
        val temp = File(dataDir, "$key.json.tmp")
        if (temp.exists()) temp.delete()
        temp.writeText(value, Charsets.UTF_8)
        if (target.exists()) target.delete()
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        } else if (temp.exists()) {
            temp.delete()
        }
        Log.i(
            "SOLSAZA",
            "Registry blob $key stored as app-private plaintext (${value.length} chars)"
        )
    }

    private fun verifyPlaintextRegistryBlob(key: String, expected: String): Boolean {
        // An empty value never verifies. For a registry key saved as an empty string, both
        // encrypted attempts fail verification, the plaintext file is written, and
        // writeRegistryBlob then throws IllegalStateException.
        if (expected.isEmpty()) return false
        val file = plaintextRegistryFile(key)
        if (!file.isFile) return false
        return try {
            file.readText(Charsets.UTF_8) == expected
        } catch (e: Exception) {
            false
        }
    }

    private fun verifyEncryptedRegistryBlob(key: String, expected: String): Boolean {
        if (expected.isEmpty()) return false
        val decoded = readEncryptedPayload(key) ?: return false
        // A decoded result is checked in full only up to 524288 chars. A 600000-char value passes
        // if the decoded string also has 600000 chars, even if its content differs.
        return if (expected.length > LARGE_BLOB_LENGTH_VERIFY_ONLY) {
            decoded.length == expected.length
        } else {
            decoded == expected
        }
    }

    /**
     * There are two encrypted attempts with one 25 ms sleep between them. Only after both fail,
     * whether by exception or by failed verification, does the plaintext fallback run.
     */
    private fun writeRegistryBlob(key: String, value: String) {
        var lastError: Throwable? = null
        for (attempt in 0 until REGISTRY_BLOB_ENCRYPT_RETRIES) {
            try {
                writeEncryptedPayload(key, value)
                if (verifyEncryptedRegistryBlob(key, value)) {
                    // A successful encrypted write removes any plaintext copy from an earlier
                    // fallback, so the two stores never both hold the key.
                    plaintextRegistryFile(key).delete()
                    return
                }
                Log.w(
                    "SOLSAZA",
                    "Registry encrypted verify failed for key=$key attempt=${attempt + 1} " +
                        "(${value.length} chars)"
                )
            } catch (e: Exception) {
                lastError = e
                Log.e(
                    "SOLSAZA",
                    "Registry encrypted write failed for key=$key attempt=${attempt + 1} " +
                        "(${e.javaClass.simpleName})",
                    e
                )
            }
            if (attempt < REGISTRY_BLOB_ENCRYPT_RETRIES - 1) {
                Thread.sleep(REGISTRY_BLOB_RETRY_BACKOFF_MS)
            }
        }
        Log.w(
            "SOLSAZA",
            "Registry encrypted verify failed for key=$key (${value.length} chars); " +
                "using plaintext fallback"
        )
        // Encryption failed on every attempt: keep the data as an app-private plaintext file.
        writePlaintextRegistryBlob(key, value)
        if (!verifyPlaintextRegistryBlob(key, value)) {
            // The last encryption exception is rethrown if there was one; if both attempts only
            // failed verification, an IllegalStateException is thrown instead.
            throw lastError
                ?: IllegalStateException(
                    "Registry plaintext verify failed for key=$key (${value.length} chars)"
                )
        }
    }

    private fun readRegistryBlob(key: String): String? {
        // If the encrypted file is missing or cannot be decrypted, readEncryptedPayload returns
        // null and the plaintext fallback file is tried next.
        readEncryptedPayload(key)?.let { return it }
        val plain = plaintextRegistryFile(key)
        if (!plain.exists()) return null
        return try {
            plain.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(
                "SOLSAZA",
                "Registry plaintext read failed for key=$key (${e.javaClass.simpleName})"
            )
            null
        }
    }

    private fun pruneOldEncryptedBackupsIfNeeded(writtenKey: String) {
        // Only a write whose key contains BACKUP triggers pruning. Pruning counts every encrypted
        // file in dataDir whose name contains BACKUP, whichever key was written; temp files end in
        // .tmp and are not counted.
        if (!writtenKey.contains("BACKUP")) return
        val files = dataDir.listFiles()?.filter {
            it.isFile && it.name.endsWith(".$ENC_EXT") && it.name.contains("BACKUP")
        } ?: return
        val sorted = files.sortedByDescending { it.lastModified() }
        // Keep only the newest backup files.
        val maxKeep = 35
        // The newest 35 files by modification time are kept. With 40 backup files, the 5 oldest
        // are deleted, and a failed delete is ignored.
        for (stale in sorted.drop(maxKeep)) {
            runCatching { stale.delete() }
        }
    }

    private fun readEncryptedPayload(key: String): String? {
        val file = encryptedPayloadFile(key)
        if (!file.exists()) return null
        return try {
            // Decryption failures, such as a wrong key or a corrupted file, are logged and turned
            // into null rather than thrown.
            buildEncryptedFile(file).openFileInput().use { input ->
                String(input.readBytes(), Charsets.UTF_8)
            }
        } catch (e: Exception) {
            Log.w(
                "SOLSAZA",
                "Encrypted large read failed for key=$key (${e.javaClass.simpleName})"
            )
            null
        }
    }

    fun saveData(key: String, value: String) {
        synchronized(registryIoLock) {
            if (usesEncryptedRegistryFile(key)) {
                try {
                    if (isRegistryBlobKey(key)) {
                        writeRegistryBlob(key, value)
                        // The preferences entry for a registry key is removed after the file
                        // write, so a value kept there by an earlier layout does not linger.
                        sharedPrefs.edit().remove(key).commit()
                    } else {
                        writeEncryptedPayload(key, value)
                    }
                } catch (e: Exception) {
                    Log.e(
                        "SOLSAZA",
                        "Registry file write failed for key=$key " +
                            "(${e.javaClass.simpleName}, ${value.length} chars)",
                        e
                    )
                    // Write errors are rethrown only for registry keys; a failed BACKUP or EXPORT
                    // write is logged and saveData returns normally.
                    if (isRegistryBlobKey(key)) throw e
                }
                return
            }
            if (key == BUSINESS_PROFILE_KEY) {
                // Saves within 50 ms of each other are coalesced. Three calls 10 ms apart cancel
                // and repost the flush, so only the last value is committed, 50 ms after the third
                // call.
                profilePendingValue = value
                mainHandler.removeCallbacks(profileFlushRunnable)
                mainHandler.postDelayed(profileFlushRunnable, PROFILE_SAVE_DEBOUNCE_MS)
                return
            }
            val commitNow = shouldCommitImmediately(key)
            val editor = sharedPrefs.edit().putString(key, value)
            if (commitNow) editor.commit() else editor.apply()
        }
    }

    /**
     * Commits a pending profile value synchronously on the calling thread and cancels the
     * scheduled flush, so a caller can make sure the profile reaches disk at once.
     */
    fun flushPendingSaves() {
        synchronized(registryIoLock) {
            mainHandler.removeCallbacks(profileFlushRunnable)
            val value = profilePendingValue ?: return
            sharedPrefs.edit().putString(BUSINESS_PROFILE_KEY, value).commit()
            profilePendingValue = null
        }
    }

    fun loadData(key: String): String? {
        synchronized(registryIoLock) {
            // BUSINESS_PROFILE is read from preferences, so a value still waiting in the debounce
            // is not returned until it has been flushed.
            return if (usesEncryptedRegistryFile(key)) {
                if (isRegistryBlobKey(key)) readRegistryBlob(key) else readEncryptedPayload(key)
            }
            else sharedPrefs.getString(key, null)
        }
    }

    /**
     * Returns only preference entries; values stored in files are not included.
     */
    fun getAllData(): Map<String, Any?> =
        synchronized(registryIoLock) { sharedPrefs.all }

    fun removeData(key: String) {
        synchronized(registryIoLock) {
            if (key == BUSINESS_PROFILE_KEY) {
                mainHandler.removeCallbacks(profileFlushRunnable)
                profilePendingValue = null
            }
            // For file-backed keys the encrypted file, the plaintext fallback and any preferences
            // entry are all removed, so no store still holds the key.
            if (usesEncryptedRegistryFile(key)) {
                encryptedPayloadFile(key).delete()
                plaintextRegistryFile(key).delete()
                sharedPrefs.edit().remove(key).commit()
            } else {
                sharedPrefs.edit().remove(key).commit()
            }
        }
    }

    fun clearAll() {
        synchronized(registryIoLock) {
            mainHandler.removeCallbacks(profileFlushRunnable)
            profilePendingValue = null
            sharedPrefs.edit().clear().commit()
            // Removes the whole data directory, including temp files and backups, then recreates
            // it empty so later writes still have a place to go.
            dataDir.deleteRecursively()
            dataDir.mkdirs()
        }
    }

    private companion object {
        /** Above this payload size, encrypted verification compares only lengths. */
        const val LARGE_BLOB_LENGTH_VERIFY_ONLY = 512 * 1024
        /**
         * Delay in milliseconds used to coalesce BUSINESS_PROFILE saves.
         */
        const val PROFILE_SAVE_DEBOUNCE_MS = 50L
        const val REGISTRY_BLOB_ENCRYPT_RETRIES = 2
        const val REGISTRY_BLOB_RETRY_BACKOFF_MS = 25L
        const val BUSINESS_PROFILE_KEY = "BUSINESS_PROFILE"
        /**
         * Extension of encrypted payload files; the pruning filter matches on it, so changing it
         * also changes which files are pruned.
         */
        const val ENC_EXT = "indenc"
    }
}
