package com.solsaza.logic

/**
 * Caps for source image size and stored photo edge length.
 */
object JobPhotoLimits {
    /** Largest accepted source image size in bytes (8 MiB). */
    const val MAX_SOURCE_BYTES = 1L shl 23

    /**
     * Longest edge in pixels for stored photos and thumbnails.
     */
    const val STORED_MAX_EDGE_PX = 2400
    const val THUMBNAIL_MAX_EDGE_PX = 256
    /**
     * A source of exactly 8 MiB is still accepted.
     */
    fun exceedsMaxSourceBytes(byteCount: Long): Boolean = byteCount > MAX_SOURCE_BYTES
}
