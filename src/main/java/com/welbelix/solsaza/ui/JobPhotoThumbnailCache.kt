/*
 * Keeps photo thumbnails in memory by file path; sizeOf counts each bitmap as 1, so adding a 17th
 * evicts the least recently used.
 */
package com.welbelix.solsaza.ui

import android.graphics.Bitmap
import android.util.LruCache

object JobPhotoThumbnailCache {
    private const val MAX_ENTRIES = 16
    private val cache = object : LruCache<String, Bitmap>(MAX_ENTRIES) {
        override fun sizeOf(key: String, value: Bitmap): Int = 1
    }

    fun get(path: String): Bitmap? = cache[path]

    fun put(path: String, bitmap: Bitmap) {
        cache.put(path, bitmap)
    }
}
