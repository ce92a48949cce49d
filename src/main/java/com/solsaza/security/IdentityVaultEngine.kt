/*
 * Encrypts and decrypts strings with AES-256-GCM under Android Keystore keys looked up by alias,
 * and generates the key on first use. encryptData packs the cipher's IV and ciphertext into the
 * IdentityVaultWire layout. decryptData takes that layout apart again, so both calls must use the
 * same alias.
 */
package com.solsaza.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES-256-GCM sealing with one key per alias, kept in the Android Keystore (created on first use). */
internal class IdentityVaultEngine {

    fun encryptData(plainText: String, keyAlias: String): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Encrypt mode is initialized without an IV, so the cipher chooses one; it is read back
        // after init for packing.
        cipher.init(Cipher.ENCRYPT_MODE, keyFor(keyAlias))
        return IdentityVaultWire.pack(cipher.iv, cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)))
    }

    /** Throws when the key or the bytes do not match (GCM tag check). */
    fun decryptData(sealed: ByteArray, keyAlias: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // 128 is the GCM tag length in bits, matching the 16-byte tag in the wire layout.
        cipher.init(Cipher.DECRYPT_MODE, keyFor(keyAlias), GCMParameterSpec(128, IdentityVaultWire.iv(sealed)))
        return String(cipher.doFinal(IdentityVaultWire.cipherText(sealed)), Charsets.UTF_8)
    }

    private fun keyFor(alias: String): SecretKey {
        // The keystore must be loaded before lookup; an existing key under the alias is returned
        // as is.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
