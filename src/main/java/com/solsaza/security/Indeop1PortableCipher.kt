/*
 * Encrypts and decrypts byte arrays under a password, packing the result as a magic prefix, a
 * version byte, a 16-byte random salt, a 12-byte IV and the AES-GCM output. Each call derives a
 * fresh 256-bit key with PBKDF2-SHA256 from the password and that packet's salt. The blocking and
 * suspending entry points both move the work onto Dispatchers.Default before the shared worker
 * functions run. Decryption parses and checks the header first, then rebuilds the IV-prefixed
 * buffer that the cipher expects.
 */
package com.solsaza.security

import com.solsaza.platform.PlatformUiThread
import dev.whyoleg.cryptography.BinarySize.Companion.bits
import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.algorithms.AES
import dev.whyoleg.cryptography.algorithms.PBKDF2
import dev.whyoleg.cryptography.algorithms.SHA256
import dev.whyoleg.cryptography.random.CryptographyRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * iOS/Android: PBKDF2-SHA256 (120k iter, 256-bit key) + AES-256-GCM.
 * **iOS:** use [encryptBytesSuspending] / [decryptBytesSuspending] from coroutines (main thread safe).
 */
object Indeop1PortableCipher {

    /**
     * parsePacket compares this exact 7-byte prefix; changing it makes every existing packet
     * unreadable.
     */
    private val magic = byteArrayOf(73, 78, 68, 69, 79, 80, 49) // INDEOP1
    private const val version: Byte = 1
    private const val saltLen = 16

    private const val ivLen = 12
    /**
     * The count is not stored in the packet, so changing it breaks decryption of existing data.
     */
    private const val pbkdf2Iterations = 120_000

    private val provider = CryptographyProvider.Default

    /**
     * Lazy, so the provider is only asked for the algorithms on first use.
     */
    private val aesGcm by lazy { provider.get(AES.GCM) }
    private val pbkdf2 by lazy { provider.get(PBKDF2) }

    fun encryptBytes(plain: ByteArray, password: CharArray): ByteArray {
        // Throws IllegalStateException to the caller. The matching check in decryptBytes sits
        // inside runCatching, so there it becomes a failure Result instead.
        check(!PlatformUiThread.isCurrent()) {
            "encryptBytes must not run on the UI thread; call encryptBytesSuspending from a coroutine"
        }
        return runBlocking(Dispatchers.Default) {
            encryptBytesOnWorker(plain, password)
        }
    }

    fun decryptBytes(wrapped: ByteArray, password: CharArray): Result<ByteArray> = runCatching {
        check(!PlatformUiThread.isCurrent()) {
            "decryptBytes must not run on the UI thread; call decryptBytesSuspending from a coroutine"
        }
        runBlocking(Dispatchers.Default) {
            decryptBytesOnWorker(wrapped, password)
        }
    }

    suspend fun encryptBytesSuspending(plain: ByteArray, password: CharArray): ByteArray =
        withContext(Dispatchers.Default) {
            encryptBytesOnWorker(plain, password)
        }

    /**
     * Failures from the header check or from GCM authentication, such as a wrong password or
     * altered bytes, come back as Result.failure.
     */
    suspend fun decryptBytesSuspending(wrapped: ByteArray, password: CharArray): Result<ByteArray> =
        runCatching {
            withContext(Dispatchers.Default) {
                decryptBytesOnWorker(wrapped, password)
            }
        }.onFailure { if (it is CancellationException) throw it }

    private suspend fun encryptBytesOnWorker(plain: ByteArray, password: CharArray): ByteArray {
        // A new salt per packet means the same password and plaintext give different keys and
        // output each time.
        val salt = CryptographyRandom.nextBytes(saltLen)
        val keyBytes = deriveKeyBytes(password, salt)
        val aesKey = aesGcm.keyDecoder().decodeFromByteArray(AES.Key.Format.RAW, keyBytes)
        val cipher = aesKey.cipher()
        val encryptedWithIv = cipher.encrypt(plain)
        // The cipher's output begins with its 12-byte IV. The remainder is the ciphertext together
        // with its authentication tag.
        val iv = encryptedWithIv.copyOfRange(0, ivLen)
        val cipherText = encryptedWithIv.copyOfRange(ivLen, encryptedWithIv.size)
        return buildPacket(salt, iv, cipherText)
    }

    private suspend fun decryptBytesOnWorker(wrapped: ByteArray, password: CharArray): ByteArray {
        val (salt, iv, cipherBytes) = parsePacket(wrapped).getOrThrow()
        val keyBytes = deriveKeyBytes(password, salt)
        val aesKey = aesGcm.keyDecoder().decodeFromByteArray(AES.Key.Format.RAW, keyBytes)
        // Rejoins the IV and ciphertext into the single layout that cipher.decrypt reads.
        val encryptedWithIv = ByteArray(iv.size + cipherBytes.size)
        iv.copyInto(encryptedWithIv)
        cipherBytes.copyInto(encryptedWithIv, iv.size)
        val cipher = aesKey.cipher()
        return cipher.decrypt(encryptedWithIv)
    }

    private suspend fun deriveKeyBytes(password: CharArray, salt: ByteArray): ByteArray {
        val derivation = pbkdf2.secretDerivation(
            digest = SHA256,
            iterations = pbkdf2Iterations,
            outputSize = 256.bits,
            salt = salt,
        )
        // The password is encoded as UTF-8, so non-ASCII characters must encode the same way on
        // every platform.
        return derivation.deriveSecretToByteArray(password.concatToString().encodeToByteArray())
    }

    private fun buildPacket(salt: ByteArray, iv: ByteArray, cipherText: ByteArray): ByteArray {
        // For example, a 26-byte cipherText gives 7 + 1 + 16 + 12 + 26 = 62 bytes.
        val total = magic.size + 1 + saltLen + ivLen + cipherText.size
        val out = ByteArray(total)
        var off = 0
        magic.copyInto(out, off)
        off += magic.size
        out[off++] = version
        salt.copyInto(out, off)
        off += saltLen
        iv.copyInto(out, off)
        off += ivLen
        cipherText.copyInto(out, off)
        return out
    }

    private fun parsePacket(wrapped: ByteArray): Result<Triple<ByteArray, ByteArray, ByteArray>> {
        // The minimum is 37 bytes: a 36-byte header plus at least one byte. This bound keeps the
        // later copyOfRange calls in range.
        if (wrapped.size < magic.size + 1 + saltLen + ivLen + 1) {
            return Result.failure(IllegalArgumentException("not_SolsaZa_encrypted"))
        }
        var off = 0
        if (!wrapped.copyOfRange(0, magic.size).contentEquals(magic)) {
            return Result.failure(IllegalArgumentException("not_SolsaZa_encrypted"))
        }
        off += magic.size
        // Packets with a valid prefix but a different version byte get a distinct error message.
        if (wrapped[off] != version) {
            return Result.failure(IllegalArgumentException("unsupported_version"))
        }
        off += 1
        val salt = wrapped.copyOfRange(off, off + saltLen)
        off += saltLen
        val iv = wrapped.copyOfRange(off, off + ivLen)
        off += ivLen
        // Everything after the header is passed on whole, including the tag, so GCM verifies it.
        val cipherBytes = wrapped.copyOfRange(off, wrapped.size)
        return Result.success(Triple(salt, iv, cipherBytes))
    }
}
