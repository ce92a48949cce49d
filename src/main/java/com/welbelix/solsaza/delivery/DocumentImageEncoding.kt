/*
 * Turns logo image files and bitmaps into base64 data URIs (PNG or JPEG), or raw PNG bytes, that
 * fit a character or byte budget for embedding in documents. The file-based entry points first try
 * to inline the stored bytes unchanged, and only then decode and re-encode. Every re-encoding path
 * runs the same loop: bitmapForEncode trims padding, the image is scaled to a maximum edge,
 * compressed, sanitized through HtmlDocumentImageSrc, and the edge is shrunk until the result fits
 * or the attempts run out. Each intermediate bitmap is recycled under identity checks so that a
 * bitmap still in use is not freed.
 */
package com.welbelix.solsaza.delivery

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Base64
import com.welbelix.solsaza.media.BusinessLogoAlpha
import com.welbelix.solsaza.media.BusinessLogoFiles
import com.solsaza.logic.export.HtmlDocumentImageSrc
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.io.readBytes
import kotlin.math.roundToInt

/** Encodes logo images as data URIs or PNG bytes for documents. */
object DocumentImageEncoding {

    /**
     * Compared against the sanitized URI length; ultra-compact mode uses the 72_000 limit below
     * instead.
     */
    private const val MAX_LOGO_DATA_URI_CHARS = 180_000
    private const val MAX_LOGO_DATA_URI_CHARS_ULTRA = 72_000
    /**
     * Files above this size are never inlined raw, so encodeRawImageFileToDataUri returns null and
     * callers fall back to re-encoding.
     */
    private const val MAX_RAW_IMAGE_FILE_BYTES = 1_500_000L
    /**
     * Android's PNG encoder is lossless and ignores this quality value.
     */
    private const val PNG_COMPRESS_QUALITY = 100

    /**
     * Uses the stored PNG/JPEG bytes as they are when they fit the budget (not in ultra-compact mode);
     * otherwise decodes the file and re-encodes it via [encodeDocumentLogoBitmap].
     */
    fun encodeLogoFilePreferringRawPng(
        file: File,
        compact: Boolean = false,
        ultraCompact: Boolean = false,
    ): String? {
        // A missing path, a directory or a zero-length file yields null before any decoding.
        if (!file.isFile || file.length() == 0L) return null
        // Ultra-compact mode skips the raw bytes so the logo is always re-encoded at the smaller
        // edge.
        if (!ultraCompact) {
            encodeRawImageFileToDataUri(file, logoDataUriBudget(ultraCompact))?.let { return it }
        }
        val src = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inPremultiplied = true
        }
        // Returns null when BitmapFactory cannot decode the file.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, src) ?: return null
        return try {
            encodeDocumentLogoBitmap(bitmap, compact, ultraCompact)
        } finally {
            // This bitmap is owned here, so it is recycled even if encoding throws.
            bitmap.recycle()
        }
    }

    fun encodeLogoFileForDocument(
        file: File,
        compact: Boolean = false,
        ultraCompact: Boolean = false,
    ): String? = encodeLogoFilePreferringRawPng(file, compact, ultraCompact)

    fun encodeDocumentLogoBitmap(
        bitmap: Bitmap,
        compact: Boolean = false,
        ultraCompact: Boolean = false,
    ): String? {
        val source = bitmapForEncode(bitmap)
        val maxChars = logoDataUriBudget(ultraCompact)
        var size = documentLogoMaxEdgePx(compact, ultraCompact)
        // Keeps the last attempt so that, when nothing fits, the smallest attempt is returned
        // instead of null.
        var lastUri = ""
        repeat(6) {
            val scaled = BusinessLogoAlpha.scalePreservingAlpha(source, size)
            val pngReady = BusinessLogoAlpha.bitmapForPngEncode(scaled)
            // Frees scaled only when it is a new copy that was not passed through as pngReady.
            if (scaled !== source && scaled !== pngReady) scaled.recycle()
            lastUri = compressPngToDataUri(pngReady)
            if (pngReady != source && pngReady != scaled) pngReady.recycle()
            // The length is checked after sanitizing because the sanitized string is what gets
            // returned.
            val safe = HtmlDocumentImageSrc.sanitizeImageDataUriForHtmlAttribute(lastUri)
            if (safe != null && safe.length <= maxChars) {
                if (source !== bitmap) source.recycle()
                return safe
            }
            // Normal mode tries edges 420, 315, 236, 177, 133 and 100 (each ×0.75, floor 36).
            size = (size * 0.75f).roundToInt().coerceAtLeast(36)
        }
        if (source !== bitmap) source.recycle()
        // This value may exceed maxChars, and it is null only if sanitizing rejects it.
        return HtmlDocumentImageSrc.sanitizeImageDataUriForHtmlAttribute(lastUri)
    }

    /**
     * The 1_500_000-byte file cap is the tighter limit here: that many bytes become about
     * 2_000_000 base64 characters.
     */
    fun encodeLogoFileBytesFallback(file: File): String? = encodeRawImageFileToDataUri(
        file,
        maxDataUriChars = 4_000_000,
    )

    /**
     * Inline logo for hosted HTML documents. Tries the raw file bytes against growing data URI budgets
     * first, then falls back to re-encoding [bitmap] as PNG and finally as JPEG.
     */
    fun encodeForHostedDocumentLogo(file: File, bitmap: Bitmap?): String? {
        if (!file.isFile || file.length() == 0L) return null
        // The raw URI is the same on every pass, so the file is accepted at the first budget its
        // length fits and rejected only above 350_000 characters or the file cap.
        for (budget in HOSTED_LOGO_URI_CHAR_BUDGETS) {
            val raw = encodeRawImageFileToDataUri(file, budget) ?: continue
            HtmlDocumentImageSrc.sanitizeImageDataUriForHtmlAttribute(raw)?.let { return it }
        }
        if (bitmap != null) {
            // runCatching turns any encoding exception into a null result, and because it is
            // inline, the returns inside it exit this function directly.
            runCatching {
                encodeDocumentLogoBitmapForHostedInline(bitmap)?.let { return it }
                // This and the next call return over-budget URIs rather than null, so the JPEG
                // step runs only when sanitizing rejects both.
                encodeDocumentLogoBitmap(bitmap, compact = false, ultraCompact = false)?.let { return it }
                encodeDocumentLogoBitmap(bitmap, compact = true, ultraCompact = false)?.let { return it }
                encodeDocumentLogoBitmapAsJpeg(bitmap, compact = false, ultraCompact = false)?.let { return it }
            }
        }
        return null
    }

    /**
     * PNG bytes for a hosted logo upload, scaled down step by step until they fit [maxBytes];
     * null when no step fits.
     */
    fun encodeHostedLogoUploadPngBytes(bitmap: Bitmap, maxEdgePx: Int, maxBytes: Int): ByteArray? {
        val source = bitmapForEncode(bitmap)
        // The edge never drops below 420; maxEdgePx 1000 tries 1000, 850, 723, 615, 523 and 445.
        var size = maxEdgePx.coerceAtLeast(420)
        repeat(6) {
            val scaled = BusinessLogoAlpha.scalePreservingAlpha(source, size)
            val pngReady = BusinessLogoAlpha.bitmapForPngEncode(scaled)
            if (scaled !== source && scaled !== pngReady) scaled.recycle()
            val pngBytes = compressPngToBytes(pngReady)
            if (pngReady != source && pngReady != scaled) pngReady.recycle()
            // An empty array means compress produced nothing and counts as a miss.
            if (pngBytes.isNotEmpty() && pngBytes.size <= maxBytes) {
                if (source !== bitmap) source.recycle()
                return pngBytes
            }
            size = (size * 0.85f).roundToInt().coerceAtLeast(420)
        }
        if (source !== bitmap) source.recycle()
        return null
    }

    /**
     * Tries 840, 714, 607, 516, 439 and then 420, and returns null when none fits so the caller
     * moves on to the next strategy.
     */
    private fun encodeDocumentLogoBitmapForHostedInline(bitmap: Bitmap): String? {
        val maxChars = 180_000
        val baseEdge = 840
        val source = bitmapForEncode(bitmap)
        var size = baseEdge
        repeat(6) {
            val scaled = BusinessLogoAlpha.scalePreservingAlpha(source, size)
            val pngReady = BusinessLogoAlpha.bitmapForPngEncode(scaled)
            if (scaled !== source && scaled !== pngReady) scaled.recycle()
            val dataUri = compressPngToDataUri(pngReady)
            if (pngReady != source && pngReady != scaled) pngReady.recycle()
            val safe = HtmlDocumentImageSrc.sanitizeImageDataUriForHtmlAttribute(dataUri)
            if (safe != null && safe.length <= maxChars) {
                if (source !== bitmap) source.recycle()
                return safe
            }
            size = (size * 0.85f).roundToInt().coerceAtLeast(420)
        }
        if (source !== bitmap) source.recycle()
        return null
    }

    /**
     * Raw-file budgets for hosted documents, tried from smallest to largest.
     */
    private val HOSTED_LOGO_URI_CHAR_BUDGETS = intArrayOf(72_000, 180_000, 350_000)

    /**
     * JPEG has no alpha, so each attempt is flattened onto white, and both the edge (×0.8, floor
     * 32) and the quality (88, 80, 72, 64, 56, then 52) drop over eight attempts.
     */
    fun encodeDocumentLogoBitmapAsJpeg(
        bitmap: Bitmap,
        compact: Boolean = false,
        ultraCompact: Boolean = false,
    ): String? {
        val source = bitmapForEncode(bitmap)
        val maxChars = logoDataUriBudget(ultraCompact)
        var size = documentLogoMaxEdgePx(compact, ultraCompact)
        var quality = 88
        var lastUri = ""
        repeat(8) {
            val scaled = BusinessLogoAlpha.scalePreservingAlpha(source, size)
            val flat = flattenOnWhite(scaled)
            if (scaled !== source && scaled !== flat) scaled.recycle()
            lastUri = compressJpegToDataUri(flat, quality)
            // flattenOnWhite always allocates a new bitmap, so each pass frees it here.
            if (flat != source) flat.recycle()
            val safe = HtmlDocumentImageSrc.sanitizeImageDataUriForHtmlAttribute(lastUri)
            if (safe != null && safe.length <= maxChars) {
                if (source !== bitmap) source.recycle()
                return safe
            }
            size = (size * 0.8f).roundToInt().coerceAtLeast(32)
            quality = (quality - 8).coerceAtLeast(52)
        }
        if (source !== bitmap) source.recycle()
        return HtmlDocumentImageSrc.sanitizeImageDataUriForHtmlAttribute(lastUri)
    }

    /**
     * Makes one full-size PNG after trimming, with no budget or scaling.
     */
    fun encodeBitmapToPngDataUri(bitmap: Bitmap): String {
        val source = bitmapForEncode(bitmap)
        val pngReady = BusinessLogoAlpha.bitmapForPngEncode(source)
        val dataUri = compressPngToDataUri(pngReady)
        if (pngReady != source) pngReady.recycle()
        if (source !== bitmap) source.recycle()
        return dataUri
    }

    private fun logoDataUriBudget(ultraCompact: Boolean): Int = if (ultraCompact) {
        MAX_LOGO_DATA_URI_CHARS_ULTRA
    } else {
        MAX_LOGO_DATA_URI_CHARS
    }

    /** Longest logo edge in px; compact and ultra-compact modes shrink it. */
    private fun documentLogoMaxEdgePx(compact: Boolean, ultraCompact: Boolean): Int {
        // This always evaluates to 420, giving edges of 420 normal, 231 compact and 147
        // ultra-compact.
        val base = maxOf(
            420,
            100,
        )
        return when {
            ultraCompact -> (base * 0.35f).roundToInt().coerceAtLeast(36)
            compact -> (base * 0.55f).roundToInt().coerceAtLeast(48)
            else -> base
        }
    }

    internal fun encodeRawImageFileToDataUri(file: File, maxDataUriChars: Int): String? {
        if (file.length() > MAX_RAW_IMAGE_FILE_BYTES) return null
        val isPng = BusinessLogoFiles.isPng(file)
        // Any file that fails the PNG check is labelled JPEG.
        val mime = if (isPng) "image/png" else "image/jpeg"
        val bytes = file.readBytes()
        if (bytes.isEmpty()) return null
        // NO_WRAP keeps the base64 on one line, with no line breaks inside an HTML attribute
        // value.
        val dataUri = "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        // Null when the URI is longer than the budget.
        return dataUri.takeIf { it.length <= maxDataUriChars }
    }

    private fun compressPngToDataUri(bitmap: Bitmap): String =
        "data:image/png;base64," +
            Base64.encodeToString(compressPngToBytes(bitmap), Base64.NO_WRAP)

    private fun compressPngToBytes(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, PNG_COMPRESS_QUALITY, out)
        return out.toByteArray()
    }

    private fun compressJpegToDataUri(bitmap: Bitmap, quality: Int): String {
        val out = ByteArrayOutputStream()
        // The loop floor of 52 already lies within this 40–100 clamp.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(40, 100), out)
        val bytes = out.toByteArray()
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun flattenOnWhite(bitmap: Bitmap): Bitmap {
        val drawable = BusinessLogoAlpha.bitmapForCanvasDraw(bitmap)
        val out = Bitmap.createBitmap(drawable.width, drawable.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Fills with white first so transparent pixels come out white in the JPEG.
        canvas.drawColor(android.graphics.Color.WHITE)
        canvas.drawBitmap(drawable, 0f, 0f, null)
        // Frees the converted copy when bitmapForCanvasDraw made one.
        if (drawable !== bitmap) drawable.recycle()
        return out
    }

    /**
     * Trimming comes first so the edge budget is spent on visible content rather than transparent
     * margins.
     */
    private fun bitmapForEncode(bitmap: Bitmap): Bitmap =
        BusinessLogoAlpha.trimTransparentPadding(BusinessLogoAlpha.bitmapForCanvasDraw(bitmap))
}
