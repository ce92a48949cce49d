package com.solsaza.logic

/**
 * Limits for the business logo image.
 * Source files up to [MAX_SOURCE_BYTES]; stored copy capped at [STORED_MAX_EDGE_PX] on its longest edge.
 */
object BusinessLogoLimits {
    /** Max bytes for a selected source image (4 MiB). */
    const val MAX_SOURCE_BYTES: Long = 4L * 1024L * 1024L

    /** Longest edge (px) for the stored copy. */
    const val STORED_MAX_EDGE_PX: Int = 1400

    /** Longest edge (px) when downscaling for the thumbnail. */
    const val THUMBNAIL_MAX_EDGE_PX: Int = 128

    /**
     * The check is strictly greater, so a file of exactly 4,194,304 bytes is accepted.
     */
    fun exceedsMaxSourceBytes(byteCount: Long): Boolean = byteCount > MAX_SOURCE_BYTES
}
