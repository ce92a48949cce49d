package com.welbelix.solsaza.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import kotlin.ranges.coerceAtLeast

/**
 * Preserves transparency when decoding, scaling, or encoding business logos.
 * PNG alpha gradients depend on premultiplied ARGB_8888 + Canvas — JPEG has no alpha.
 */
object BusinessLogoAlpha {

    /**
     * Returns source itself when it is already premultiplied ARGB_8888, otherwise a mutable
     * ARGB_8888 copy. If copy returns null, source comes back unchanged. Callers compare the
     * result with !== to know whether they own it.
     */
    fun bitmapForCanvasDraw(source: Bitmap): Bitmap {
        if (source.config == Bitmap.Config.ARGB_8888 && source.isPremultiplied) return source
        val argb = when {
            // getPixel cannot read HARDWARE bitmaps, so a software copy is needed.
            source.config == Bitmap.Config.HARDWARE ->
                source.copy(Bitmap.Config.ARGB_8888, true)
            source.config != Bitmap.Config.ARGB_8888 ->
                source.copy(Bitmap.Config.ARGB_8888, true)
            // Only a mutable bitmap is re-flagged in place; immutable ones are copied first.
            !source.isPremultiplied && source.isMutable -> source
            else -> source.copy(Bitmap.Config.ARGB_8888, true)
        } ?: return source
        argb.isPremultiplied = true
        return argb
    }

    private fun recycleIfNotOriginal(original: Bitmap, derived: Bitmap) {
        if (derived !== original) derived.recycle()
    }

    /**
     * Checks only every step-th pixel in each direction, so a lone transparent pixel between
     * samples goes unnoticed. For example, 100x100 at step 6 reads 17x17 = 289 pixels. Empty
     * bitmaps return false and steps below 1 become 1.
     */
    fun hasTransparentPixels(bitmap: Bitmap, sampleStep: Int = 6): Boolean {
        if (bitmap.width <= 0 || bitmap.height <= 0) return false
        val step = sampleStep.coerceAtLeast(1)
        for (y in 0 until bitmap.height step step) {
            for (x in 0 until bitmap.width step step) {
                val alpha = bitmap.getPixel(x, y) ushr 24 and 0xFF
                // Alpha below 250 counts, so soft anti-aliased edges already qualify.
                if (alpha < TRANSPARENT_ALPHA_THRESHOLD) return true
            }
        }
        return false
    }

    /**
     * Redraws bitmaps that contain transparent pixels into a fresh ARGB_8888 bitmap before PNG encoding.
     */
    fun bitmapForPngEncode(source: Bitmap): Bitmap {
        // Sampled on the drawable copy, since a HARDWARE bitmap cannot be read pixel by pixel.
        // Bitmaps whose samples all look opaque are returned as they came.
        val argb = bitmapForCanvasDraw(source)
        if (!hasTransparentPixels(argb)) {
            recycleIfNotOriginal(source, argb)
            return source
        }
        val opaque = Bitmap.createBitmap(argb.width, argb.height, Bitmap.Config.ARGB_8888)
        Canvas(opaque).drawBitmap(argb, 0f, 0f, null)
        recycleIfNotOriginal(source, argb)
        return opaque
    }

    /**
     * Crops transparent padding around the logo, keeping [paddingPx] of margin around the
     * visible pixels. Does not stretch — only removes transparent margins.
     */
    fun trimTransparentPadding(source: Bitmap, paddingPx: Int = 2): Bitmap {
        // A width or height of 1 or less is returned untouched.
        if (source.width <= 1 || source.height <= 1) return source
        val argb = bitmapForCanvasDraw(source)
        var minX = argb.width
        var minY = argb.height
        var maxX = -1
        var maxY = -1
        for (y in 0 until argb.height) {
            for (x in 0 until argb.width) {
                val alpha = argb.getPixel(x, y) ushr 24 and 0xFF
                // Pixels with alpha below 32 are treated as padding.
                if (alpha >= MIN_VISIBLE_ALPHA) {
                    if (x < minX) minX = x
                    if (y < minY) minY = y
                    if (x > maxX) maxX = x
                    if (y > maxY) maxY = y
                }
            }
        }
        // No visible pixel at all, so nothing is cropped.
        if (maxX < minX || maxY < minY) {
            return if (argb !== source) argb else source
        }
        // For example, visible columns 10..89 of 100 with pad 2 give left 8, right 91 and cropW
        // 84.
        val pad = paddingPx.coerceAtLeast(0)
        val left = (minX - pad).coerceAtLeast(0)
        val top = (minY - pad).coerceAtLeast(0)
        val right = (maxX + pad).coerceAtMost(argb.width - 1)
        val bottom = (maxY + pad).coerceAtMost(argb.height - 1)
        val cropW = right - left + 1
        val cropH = bottom - top + 1
        // Padding reaches every edge, so cropping would change nothing.
        if (cropW == argb.width && cropH == argb.height) {
            return if (argb !== source) argb else source
        }
        val cropped = Bitmap.createBitmap(argb, left, top, cropW, cropH)
        recycleIfNotOriginal(source, argb)
        return cropped
    }

    /** Trims transparent padding, then downscales aspect-preserving to [maxEdgePx] (alpha preserved). */
    fun scalePreservingAlpha(source: Bitmap, maxEdgePx: Int): Bitmap {
        val argb = trimTransparentPadding(bitmapForCanvasDraw(source))
        val longEdge = maxOf(argb.width, argb.height)
        if (longEdge <= maxEdgePx) {
            return if (argb !== source) argb else source
        }
        // For example, 400x200 at maxEdgePx 100 gives scale 0.25 and 100x50. The floor of 1 keeps
        // 1000x2 at 100x1 instead of 100x0.
        val scale = maxEdgePx.toFloat() / longEdge
        val w = (argb.width * scale).toInt().coerceAtLeast(1)
        val h = (argb.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Filtering smooths the downscale instead of dropping pixels.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        Canvas(scaled).drawBitmap(argb, null, Rect(0, 0, w, h), paint)
        recycleIfNotOriginal(source, argb)
        return scaled
    }

    private const val MIN_VISIBLE_ALPHA = 32

    private const val TRANSPARENT_ALPHA_THRESHOLD = 250
}
