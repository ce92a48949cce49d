/*
 * Checks logo files on disk without decoding their pixels: one method compares the first bytes
 * with the PNG signature, and the other reads only the image bounds.
 */
package com.welbelix.solsaza.media

import android.graphics.BitmapFactory
import java.io.File

object BusinessLogoFiles {

    fun isPng(file: File): Boolean {
        // Anything that is not a regular file, or is shorter than the signature, is rejected
        // before a stream is opened.
        if (!file.isFile || file.length() < PNG_SIGNATURE.size) return false
        return file.inputStream().use { stream ->
            val header = ByteArray(PNG_SIGNATURE.size)
            stream.read(header) == header.size &&
                header.contentEquals(PNG_SIGNATURE)
        }
    }

    fun maxEdgePx(file: File): Int? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        // With inJustDecodeBounds set, zero or negative bounds mean the header could not be read,
        // so null is returned.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        return maxOf(options.outWidth, options.outHeight)
    }

    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
    )
}
