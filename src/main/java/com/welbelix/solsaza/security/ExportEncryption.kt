/*
 * Encrypts text or bytes under a password into a header of magic, version, salt and IV, followed
 * by AES-GCM ciphertext. The result can also be wrapped in a one-entry stored ZIP. Each encryption
 * derives a fresh key from a random salt. Decryption reads the salt and IV back from the header
 * and rederives the key, and the GCM tag check rejects a wrong password or altered bytes.
 * Detection and decryption accept either the bare payload or the ZIP, unwrapping only when the
 * entry's content itself carries the header.
 */
package com.welbelix.solsaza.security

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM + PBKDF2. The portable ZIP holds the encrypted bytes as a stored entry with its CRC32
 * (see [encryptUtf8StringToPortableZipFile]).
 */
object ExportEncryption {

    const val FILE_EXTENSION = "zip"

    /** Single ZIP entry holding the encrypted INDEOP1 payload bytes. */
    const val PORTABLE_ZIP_ENTRY_NAME = "SolsaZa_AES_PAYLOAD.bin"

    /**
     * Header layout: 7 magic bytes, 1 version byte, 16 salt bytes and 12 IV bytes, so ciphertext
     * starts at offset 36.
     */
    private val MAGIC = "INDEOP1".toByteArray(Charsets.US_ASCII)
    private const val VERSION: Byte = 1
    private const val SALT_LEN = 16
    private const val IV_LEN = 12
    private const val PBKDF2_ITERATIONS = 120_000
    private const val AES_KEY_BITS = 256
    private const val GCM_TAG_BITS = 128

    fun looksEncrypted(data: ByteArray): Boolean {
        // 7 + 1 + 16 + 12 + 1 = 37, so input shorter than the header plus one byte is rejected
        // before the magic is compared.
        val min = MAGIC.size + 1 + SALT_LEN + IV_LEN + 1
        if (data.size < min) return false
        if (!data.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) return false
        return data[MAGIC.size] == VERSION
    }

    /** True for an encrypted export: the bare payload or the portable `.zip` around it. */
    fun isEncryptedBytes(fileBytes: ByteArray): Boolean = looksEncrypted(cipherPayloadBytesForDecrypt(fileBytes))

    /** True when [text] starts with the encrypted payload's magic. */
    fun hasEncryptionMarker(text: String): Boolean = text.startsWith(String(MAGIC, Charsets.US_ASCII))

    fun encryptUtf8String(plainText: String, password: CharArray): ByteArray =
        encryptBytes(plainText.toByteArray(Charsets.UTF_8), password)

    /**
     * Encrypts [plainText] and wraps the result via [wrapEncryptedPayloadInPortableZip].
     */
    fun encryptUtf8StringToPortableZipFile(plainText: String, password: CharArray): ByteArray =
        wrapEncryptedPayloadInPortableZip(encryptUtf8String(plainText, password))

    fun encryptBytes(plain: ByteArray, password: CharArray): ByteArray {
        // A new random salt and IV on each call mean the same text and password encrypt to
        // different output each time.
        val salt = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val key = deriveKey(password, salt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        // GCM appends its 16-byte tag, so 100 plaintext bytes become 116 ciphertext bytes and a
        // 152-byte result.
        val cipherText = cipher.doFinal(plain)
        val buf = ByteBuffer.allocate(MAGIC.size + 1 + SALT_LEN + IV_LEN + cipherText.size)
        buf.put(MAGIC)
        buf.put(VERSION)
        buf.put(salt)
        buf.put(iv)
        buf.put(cipherText)
        return buf.array()
    }

    /** Encrypted bytes for decryption — portable `.zip` unwrapped when applicable. */
    fun cipherPayloadBytesForDecrypt(fileBytes: ByteArray): ByteArray {
        // The input is returned unchanged when it isn't a ZIP, lacks the named entry, or the entry
        // lacks the header, so a bare payload passes through.
        val unwrapped = unwrapPortableZipToEncryptedPayloadOrNull(fileBytes)
        if (unwrapped != null && looksEncrypted(unwrapped)) return unwrapped
        return fileBytes
    }

    /**
     * Wraps the encrypted payload as a single stored (uncompressed) ZIP entry with its CRC32.
     */
    fun wrapEncryptedPayloadInPortableZip(encryptedIndeop1Payload: ByteArray): ByteArray {
        // A stored entry needs its size, compressed size and CRC set before putNextEntry, so the
        // CRC is computed over the whole payload first.
        val crc = CRC32().apply { update(encryptedIndeop1Payload) }.value
        val baos = ByteArrayOutputStream()
        ZipOutputStream(baos).use { zip ->
            val e = ZipEntry(PORTABLE_ZIP_ENTRY_NAME).apply {
                method = ZipEntry.STORED
                size = encryptedIndeop1Payload.size.toLong()
                compressedSize = encryptedIndeop1Payload.size.toLong()
                setCrc(crc)
            }
            zip.putNextEntry(e)
            zip.write(encryptedIndeop1Payload)
            zip.closeEntry()
        }
        return baos.toByteArray()
    }

    /** Returns the payload entry's bytes if [zipBytes] is a ZIP containing it; otherwise null. */
    fun unwrapPortableZipToEncryptedPayloadOrNull(zipBytes: ByteArray): ByteArray? {
        if (zipBytes.size < 4) return null
        // A ZIP starts with the ASCII bytes "PK"; any other input returns null without being
        // parsed.
        if (zipBytes[0] != 0x50.toByte() || zipBytes[1] != 0x4B.toByte()) return null
        return try {
            ZipInputStream(ByteArrayInputStream(zipBytes)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (entry.name == PORTABLE_ZIP_ENTRY_NAME) {
                        // The first entry with the payload name wins; earlier entries are drained
                        // and skipped.
                        val out = zis.readBytes()
                        zis.closeEntry()
                        return out
                    }
                    zis.readBytes()
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
                null
            }
        } catch (_: Exception) {
            // Malformed ZIP data yields null instead of an exception, so callers fall back to
            // treating the bytes as a bare payload.
            null
        }
    }

    fun decryptToUtf8String(
        wrapped: ByteArray,
        password: CharArray,
    ): Result<String> {
        return decryptToBytes(wrapped, password).map { String(it, Charsets.UTF_8) }
    }

    /**
     * Every failure, whether a missing header, a wrong password or a failed GCM tag check, comes
     * back as Result.failure instead of being thrown.
     */
    fun decryptToBytes(wrapped: ByteArray, password: CharArray): Result<ByteArray> = try {
        require(looksEncrypted(wrapped)) { "not_SolsaZa_encrypted" }
        // off starts at 8, past magic and version, so the salt spans 8..24 and the IV spans
        // 24..36.
        var off = MAGIC.size + 1
        require(wrapped[off - 1] == VERSION) { "unsupported_version" }
        val salt = wrapped.copyOfRange(off, off + SALT_LEN)
        off += SALT_LEN
        val iv = wrapped.copyOfRange(off, off + IV_LEN)
        off += IV_LEN
        val cipherBytes = wrapped.copyOfRange(off, wrapped.size)
        val key = deriveKey(password, salt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        Result.success(cipher.doFinal(cipherBytes))
    } catch (e: Exception) {
        Result.failure(e)
    }

    private fun deriveKey(password: CharArray, salt: ByteArray): SecretKey {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // The same password and salt always give the same key, which is why the salt travels in
        // the header.
        val spec = PBEKeySpec(password, salt, PBKDF2_ITERATIONS, AES_KEY_BITS)
        val keyBytes = factory.generateSecret(spec).encoded
        return SecretKeySpec(keyBytes, "AES")
    }
}
