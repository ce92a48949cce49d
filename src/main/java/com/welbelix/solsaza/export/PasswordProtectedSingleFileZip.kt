/*
 * Writes a ZIP to the caller's stream with zip4j that holds two entries. The first is a plain,
 * stored readme. The second is the caller's text, stored and AES-encrypted under the given
 * password. Both payloads are turned into UTF-8 byte arrays first, so each entry's size is known
 * before its header is written. Any exception becomes a false return instead of propagating.
 */
package com.welbelix.solsaza.export

import java.io.BufferedOutputStream
import java.io.OutputStream

import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod

/**
 * **Encrypted export ZIPs** (CSV inside), written as a single-layer ZIP.
 *
 * Includes a [README_ENTRY_NAME] entry (stored, not encrypted) so Windows users know **password prompts may be skipped** in Explorer
 * for the rest of their session when they re-extract.
 */
object PasswordProtectedSingleFileZip {
    const val README_ENTRY_NAME = "README_N78-Ops_Export.txt"

    /**
     * The text is built with \n and then every \n is converted to \r\n in one pass, so Windows
     * tools show the line breaks.
     */
    private val readmeBody =
        (
            "N78-Ops password-protected export (CSV inside this ZIP).\n" +
                "\n" +
                "Windows: File Explorer often remembers the ZIP password for this file during your sign-in session " +
                "(or until you restart). If you delete the extracted files and extract again, it may not ask for the password — Explorer reused the cached password. " +
                "The ZIP file on disk is still encrypted; copy it to another PC or sign out to be prompted again.\n" +
                "\n" +
                "Use the same master password you chose during N78-Ops setup when extracting the CSV entry."
            ).replace("\n", "\r\n")

    /** Default name of the CSV entry. */
    const val CLIENT_REGISTRY_CSV_ENTRY_NAME = "N78-Ops_ClientRegistry.csv"

    /**
     * Returns true only if both entries were written and the zip stream closed without error. On
     * false, out may already hold some bytes.
     */
    fun write(
        out: OutputStream,
        password: CharArray,
        entryNameInZip: String,
        utf8Text: String,
    ): Boolean {
        return try {
            val readmeBytes = readmeBody.toByteArray(Charsets.UTF_8)
            val dataBytes = utf8Text.toByteArray(Charsets.UTF_8)
            // An existing BufferedOutputStream is reused to avoid a second buffer layer. Any other
            // stream gets an 8192-byte buffer.
            val bos = if (out is BufferedOutputStream) out else BufferedOutputStream(out, 8192)
            val zipStream = ZipOutputStream(bos, password)
            // use closes the zip stream even when a write throws. On a normal close, zip4j
            // finishes the archive.
            zipStream.use { zipOut ->
                val readmeParams = ZipParameters().apply {
                    // STORE with an explicit entrySize writes the bytes as they are, with no
                    // compression.
                    compressionMethod = CompressionMethod.STORE
                    entrySize = readmeBytes.size.toLong()
                    fileNameInZip = README_ENTRY_NAME
                    // The readme stays unencrypted so it can be opened without the password.
                    isEncryptFiles = false
                }
                zipOut.putNextEntry(readmeParams)
                zipOut.write(readmeBytes)
                zipOut.closeEntry()

                val dataParams = ZipParameters().apply {
                    compressionMethod = CompressionMethod.STORE
                    entrySize = dataBytes.size.toLong()
                    fileNameInZip = entryNameInZip
                    isEncryptFiles = true
                    // Only this entry is encrypted. It uses the password passed to the
                    // ZipOutputStream constructor.
                    encryptionMethod = EncryptionMethod.AES
                }
                zipOut.putNextEntry(dataParams)
                zipOut.write(dataBytes)
                zipOut.closeEntry()
            }
            true
        } catch (_: Exception) {
            // Every Exception, including I/O failures from out, is swallowed here. The caller sees
            // only false.
            false
        }
    }
}
