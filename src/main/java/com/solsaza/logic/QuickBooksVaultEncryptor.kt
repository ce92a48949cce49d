/*
 * Encrypts text into a self-describing byte envelope: a fresh random salt feeds PBKDF2 to derive
 * an AES-256 key, and a fresh random IV seeds AES-GCM. The header, salt and IV are written ahead
 * of the GCM output, so a reader can recover them from the bytes alone. encryptUtf8 is the entry
 * point and calls deriveKey once per call, so identical inputs still produce different bytes each
 * time.
 */
package com.solsaza.logic

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Envelope for bookkeeping extracts.
 *
 * Layout:
 * [magic7][version1][salt16][iv12][ciphertext||gcmTag16]
 *
 * Magic bytes: the 7 ASCII bytes of "INDEOP1".
 */
object QuickBooksVaultEncryptor {
    private const val GCM_TAG_BITS = 128
    private const val IV_LEN = 12
    private const val SALT_LEN = 16
    private const val PBKDF2_ITERATIONS = 120_000
    private const val AES_KEY_BITS = 256
    private val MAGIC: ByteArray = "INDEOP1".toByteArray(Charsets.US_ASCII)
    private const val VERSION: Byte = 1

    /**
     * Encrypts [plaintext] UTF-8 bytes with a key derived from [passphrase] via PBKDF2WithHmacSHA256.
     */
    fun encryptUtf8(
        plaintext: String,
        passphrase: String,
    ): ByteArray {
        val plain = plaintext.toByteArray(Charsets.UTF_8)
        val salt = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val cs = passphrase.toCharArray()
        val key = deriveKey(cs, salt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        val cipherText = cipher.doFinal(plain)
        // The fixed part is 7 + 1 + 16 + 12 = 36 bytes, and the GCM output is the plaintext length
        // plus 16 tag bytes, so a 5-byte plaintext gives a 57-byte envelope.
        val buf = ByteBuffer.allocate(MAGIC.size + 1 + SALT_LEN + IV_LEN + cipherText.size)
        buf.put(MAGIC)
        buf.put(VERSION)
        buf.put(salt)
        buf.put(iv)
        buf.put(cipherText)
        return buf.array()
    }

    private fun deriveKey(
        password: CharArray,
        salt: ByteArray,
    ): SecretKey {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(password, salt, PBKDF2_ITERATIONS, AES_KEY_BITS)
        val tmp = factory.generateSecret(spec).encoded
        return SecretKeySpec(tmp, "AES")
    }
}
