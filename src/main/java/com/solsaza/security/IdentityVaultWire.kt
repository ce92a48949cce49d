/*
 * Packs and splits the bytes of a sealed value: a magic prefix, a 12-byte IV, then ciphertext with
 * its tag.
 */
package com.solsaza.security

/** Byte layout of a sealed vault value: [magic "N78VLT1"][iv 12][ciphertext || GCM tag 16]. */
internal object IdentityVaultWire {
    private val MAGIC = "N78VLT1".toByteArray(Charsets.US_ASCII)
    const val IV_LEN = 12

    /**
     * Requires at least one byte beyond the magic and IV, then compares the prefix.
     */
    fun hasMagic(bytes: ByteArray): Boolean =
        bytes.size > MAGIC.size + IV_LEN &&
            bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)

    fun pack(iv: ByteArray, cipherText: ByteArray): ByteArray = MAGIC + iv + cipherText

    fun iv(bytes: ByteArray): ByteArray = bytes.copyOfRange(MAGIC.size, MAGIC.size + IV_LEN)

    fun cipherText(bytes: ByteArray): ByteArray = bytes.copyOfRange(MAGIC.size + IV_LEN, bytes.size)
}
