/*
 * Overwrites a file's contents with random bytes in chunks, truncates it, then deletes it.
 */
package com.welbelix.solsaza.security

import java.io.File
import java.io.RandomAccessFile
import java.security.SecureRandom

/**
 * Best-effort overwrite + delete.
 *
 * Note: on modern Android (wear-leveling, journaling, encryption at rest), an overwrite does not
 * *guarantee* unrecoverability.
 */
object SecureDelete {

    fun secureDeleteIfExists(file: File) {
        if (!file.exists()) return
        secureDeleteBestEffort(file)
    }

    fun secureDeleteBestEffort(file: File): Boolean {
        // Directories and other non-regular paths are only deleted, without an overwrite.
        if (!file.isFile) return file.delete()
        return try {
            // "rwd" mode makes each write of content go synchronously to storage.
            RandomAccessFile(file, "rwd").use { raf ->
                val len = raf.length()
                if (len > 0L) {
                    val buf = ByteArray(8192)
                    val rnd = SecureRandom()
                    var written = 0L
                    while (written < len) {
                        rnd.nextBytes(buf)
                        // For a 20000-byte file the chunks are 8192, 8192 and 3616 bytes.
                        val toWrite = minOf(buf.size.toLong(), len - written).toInt()
                        raf.seek(written)
                        raf.write(buf, 0, toWrite)
                        written += toWrite
                    }
                }
                raf.setLength(0L)
            }
            file.delete()
        } catch (_: Exception) {
            // When the overwrite fails, deletion is still attempted, and its result is returned.
            file.delete()
        }
    }
}
