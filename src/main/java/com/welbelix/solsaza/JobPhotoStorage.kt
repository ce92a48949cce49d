/*
 * Keeps app-private files under the app's files directory: one folder per client for job photos,
 * and one folder for a single business logo. Ingest copies a content Uri into a temp file under a
 * byte cap and then re-encodes it. Job photos become JPEG files named by a random UUID. The logo
 * becomes logo.png, copied unchanged when it is a small PNG and otherwise decoded, scaled and
 * PNG-encoded. Logo lookups prefer logo.png, then logo.jpg, then the profile's stored name;
 * ProfileManager holds the shared profile that reads and clears consult. Each decode first reads
 * bounds, then picks a power-of-two sample size.
 */
package com.welbelix.solsaza

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.welbelix.solsaza.media.BusinessLogoAlpha
import com.welbelix.solsaza.media.BusinessLogoFiles
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.JobPhotoRef
import com.solsaza.logic.ProfileManager
import java.io.File
import java.io.InputStream
import java.util.UUID

/** App-private storage for job photos and the business logo. */
object JobPhotoStorage {

    /**
     * Relative to context.filesDir; each client gets a subfolder named by clientId, used as given.
     */
    private const val REL_ROOT = "SolsaZa/job_photos"
    private const val REL_IDENTITY = "Nivo78Ops/identity"
    /** Canonical file name for the active business logo. */
    private const val LOGO_FILE_NAME = "logo.png"

    /**
     * Calls mkdirs on every call, so callers can write into the returned folder straight away;
     * mkdirs does nothing harmful when the folder already exists.
     */
    fun directory(context: Context, clientId: String): File =
        File(context.filesDir, "$REL_ROOT/$clientId").apply { mkdirs() }

    fun identityDirectory(context: Context): File =
        File(context.filesDir, REL_IDENTITY).apply { mkdirs() }

    /**
     * Only the ref's fileName decides the path; the ref's other fields play no part.
     */
    fun fileFor(context: Context, clientId: String, ref: JobPhotoRef): File =
        File(directory(context, clientId), ref.fileName)

    fun businessLogoFile(context: Context, fileName: String): File =
        File(identityDirectory(context), fileName)

    /**
     * Both the showLogoOnDocuments flag and a non-blank logoPath must hold before any file lookup
     * happens.
     */
    fun businessLogoFileForDocuments(context: Context, profile: BusinessProfile): File? {
        if (!profile.showLogoOnDocuments) return null
        if (profile.logoPath.isBlank()) return null
        return businessLogoFileWhenPathSet(context, profile)
    }

    /** Returns the logo file if it exists and is non-empty, regardless of `showLogoOnDocuments`. */
    fun businessLogoFileWhenPathSet(context: Context, profile: BusinessProfile): File? {
        if (profile.logoPath.isBlank()) return null
        // Because resolveBusinessLogoFile checks logo.png and logo.jpg first, the file returned
        // can differ from logoPath; a zero-byte file yields null.
        return resolveBusinessLogoFile(context, profile.logoPath)?.takeIf { it.isFile && it.exists() && it.length() > 0L }
    }

    fun businessLogoBitmapForDocuments(context: Context, profile: BusinessProfile): Bitmap? {
        if (!profile.showLogoOnDocuments || profile.logoPath.isBlank()) return null
        return businessLogoBitmapFromFile(context, profile)
    }

    fun businessLogoBitmapFromFile(context: Context, profile: BusinessProfile): Bitmap? {
        val f = businessLogoFileWhenPathSet(context, profile) ?: return null
        // The first pass reads only dimensions, so the sample size is chosen before any pixels are
        // allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, bounds)
        val opts = BitmapFactory.Options().apply {
            // The edge cap works out to 840 px. For example, a 3000x2000 logo halves to 1500x1000
            // and then 750x500, giving inSampleSize 4. Unreadable bounds are clamped to 1 and give
            // a sample size of 1.
            inSampleSize = inSampleSizeForMaxEdge(bounds.outWidth, bounds.outHeight, maxOf(420, 100) * 2)
            inJustDecodeBounds = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inPremultiplied = true
        }
        return BitmapFactory.decodeFile(f.absolutePath, opts)
    }

    fun clearBusinessLogo(context: Context) {
        // Deletes every file whose name starts with "logo.", which covers logo.png, logo.jpg and a
        // leftover logo.ingest.tmp.
        identityDirectory(context).listFiles()
            ?.filter { it.isFile && it.name.startsWith("logo.") }
            ?.forEach { it.delete() }
        val p = ProfileManager.profile
        // The profile is saved only when it still names a logo, which avoids a redundant write.
        if (p.logoPath.isNotBlank()) {
            ProfileManager.saveProfile(p.copy(logoPath = ""))
        }
    }

    /** Decodes a small sample of the logo and checks it for transparent pixels. */
    private fun decodeLogoTransparencyFlag(file: File): Boolean {
        val opts = BitmapFactory.Options().apply {
            // maxEdgePx yields a single edge, so it is passed as both width and height; when it is
            // null the image is decoded at full size. The 256 px target keeps the alpha scan
            // small.
            inSampleSize = BusinessLogoFiles.maxEdgePx(file)?.let { edge -> inSampleSizeForMaxEdge(edge, edge, 256) } ?: 1
            inPreferredConfig = Bitmap.Config.ARGB_8888
            // With premultiplication off, the colour channels reach the alpha check unscaled by
            // alpha.
            inPremultiplied = false
        }
        val bmp = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return false
        return try {
            BusinessLogoAlpha.hasTransparentPixels(bmp)
        } finally {
            // Recycled in finally so the pixels are freed even if the check throws.
            bmp.recycle()
        }
    }

    private fun logoDecodeOptions(width: Int, height: Int, maxEdgePx: Int): BitmapFactory.Options =
        BitmapFactory.Options().apply {
            inSampleSize = inSampleSizeForMaxEdge(width, height, maxEdgePx)
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inPremultiplied = false
        }

    /**
     * Halves both edges until each fits within maxEdgePx, doubling the factor each time, so the
     * result is always a power of two. For example, 5000x3000 with a cap of 2400 goes to 2500x1500
     * and then 1250x750, returning 4. Non-positive sizes count as 1 and return 1.
     */
    private fun inSampleSizeForMaxEdge(width: Int, height: Int, maxEdgePx: Int): Int {
        var w = width.coerceAtLeast(1)
        var h = height.coerceAtLeast(1)
        var inSample = 1
        while (w > maxEdgePx || h > maxEdgePx) {
            inSample *= 2
            w /= 2
            h /= 2
        }
        return inSample.coerceAtLeast(1)
    }

    /**
     * Stores the active business logo as `logo.png` on disk (PNG-only domain).
     *
     * - PNG sources within the size limit are copied unchanged so alpha is guaranteed preserved.
     * - Oversized or non-PNG sources (e.g. JPEG, WebP) are decoded and scaled with alpha retained,
     *   then written with [Bitmap.CompressFormat.PNG].
     */
    fun ingestBusinessLogo(
        context: Context,
        source: Uri,
    ): BusinessLogoIngestResult {
        // The temp name is fixed, and deleting it first removes any stale copy left by an earlier
        // run.
        val tmp = File(identityDirectory(context), "logo.ingest.tmp")
        tmp.delete()
        // A null stream becomes Unreadable before any temp file is written. The cap is 4 MiB, or
        // 4194304 bytes.
        val copied =
            context.contentResolver.openInputStream(source)?.use { input ->
                copyWithByteLimit(input, tmp, 4L * 1024 * 1024)
            } ?: return BusinessLogoIngestResult.Unreadable
        when (copied) {
            // copyWithByteLimit has already deleted the temp file for this outcome.
            CopyWithLimitResult.TooLarge -> return BusinessLogoIngestResult.TooLarge
            CopyWithLimitResult.Empty -> {
                tmp.delete()
                return BusinessLogoIngestResult.Unreadable
            }
            CopyWithLimitResult.Ok -> Unit
        }
        val dest = businessLogoFile(context, LOGO_FILE_NAME)
        // The edge cap is 1400 px. PNGs at or below it are copied byte-for-byte, and everything
        // else is decoded, scaled and re-encoded.
        val normalized = ingestLogoFilePreservingPngAlpha(tmp, dest, 1400)
        tmp.delete()
        // The write goes straight to logo.png, so after a failure the partial file is removed and
        // no logo.png remains.
        if (!normalized || dest.length() == 0L) {
            dest.delete()
            return BusinessLogoIngestResult.Unreadable
        }
        // One logo file path only: remove legacy/non-canonical logo.* sidecars.
        identityDirectory(context).listFiles()
            ?.filter { it.isFile && it.name.startsWith("logo.") && it.name != LOGO_FILE_NAME }
            ?.forEach { it.delete() }
        // Transparency is checked on the stored file, so the flag reflects the bytes actually
        // kept.
        val transparentLogo = decodeLogoTransparencyFlag(dest)
        // The profile is not updated here; only the canonical name and the flag are returned.
        return BusinessLogoIngestResult.Ok(LOGO_FILE_NAME, hasTransparency = transparentLogo)
    }

    fun ingestFromUri(
        context: Context,
        clientId: String,
        source: Uri,
        linkedQuoteId: String,
    ): JobPhotoIngestResult {
        // The UUID serves as both the ref id and the file name stem, so parallel ingests for one
        // client use distinct temp files.
        val id = UUID.randomUUID().toString()
        val tmp = File(directory(context, clientId), "$id.ingest.tmp")
        tmp.delete()
        // The job photo cap is 8 MiB, or 8388608 bytes.
        val copied =
            context.contentResolver.openInputStream(source)?.use { input ->
                copyWithByteLimit(input, tmp, 8L * 1024 * 1024)
            } ?: return JobPhotoIngestResult.Unreadable
        when (copied) {
            CopyWithLimitResult.TooLarge -> return JobPhotoIngestResult.TooLarge
            CopyWithLimitResult.Empty -> {
                tmp.delete()
                return JobPhotoIngestResult.Unreadable
            }
            CopyWithLimitResult.Ok -> Unit
        }
        // The extension is always .jpg, because normalizeImageFile encodes JPEG whatever the
        // source format.
        val fileName = "$id.jpg"
        // This ref exists only to compute the path; fileFor reads just its fileName.
        val dest = fileFor(context, clientId, JobPhotoRef(id, fileName, 0L, linkedQuoteId, ""))
        // The edge is capped at 2400 px with JPEG quality 85, which lies inside the 50..100 clamp
        // applied later.
        val normalized = normalizeImageFile(tmp, dest, 2400, 85)
        tmp.delete()
        if (!normalized || dest.length() == 0L) {
            dest.delete()
            return JobPhotoIngestResult.Unreadable
        }
        // The timestamp is taken only after the file has been written successfully.
        return JobPhotoIngestResult.Ok(
            JobPhotoRef(
                id,
                fileName,
                System.currentTimeMillis(),
                linkedQuoteId,
                "",
            ),
        )
    }

    /** Downsampled business logo bitmap (max edge 128 px); avoids decoding large logos at full size. */
    fun decodeBusinessLogoThumbnail(absolutePath: String): Bitmap? =
        decodeThumbnail(absolutePath, 128)

    /** Downsampled job photo bitmap (max edge 256 px); avoids decoding multi-megapixel originals at full size. */
    fun decodeJobPhotoThumbnail(absolutePath: String): Bitmap? =
        decodeThumbnail(absolutePath, 256)

    /**
     * Returns null early when the bounds cannot be read, such as for a missing or non-image file.
     * runCatching turns any Throwable from the full decode, including OutOfMemoryError, into null.
     */
    private fun decodeThumbnail(absolutePath: String, maxEdgePx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val opts = BitmapFactory.Options().apply {
            inSampleSize = inSampleSizeForMaxEdge(bounds.outWidth, bounds.outHeight, maxEdgePx)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return runCatching { BitmapFactory.decodeFile(absolutePath, opts) }.getOrNull()
    }

    /**
     * Ok carries the canonical file name and whether the stored logo has transparent pixels.
     */
    sealed class BusinessLogoIngestResult {
        data class Ok(val fileName: String, val hasTransparency: Boolean) : BusinessLogoIngestResult()
        data object Unreadable : BusinessLogoIngestResult()
        data object TooLarge : BusinessLogoIngestResult()
    }

    private enum class CopyWithLimitResult {
        Ok,
        Empty,
        TooLarge,
    }

    /**
     * Streams in 16 KiB chunks and counts each chunk before writing it, so the chunk that crosses
     * the cap is never written. A total of exactly maxBytes is still Ok; with a 4 MiB cap, a
     * running total of 4194305 returns TooLarge. A read of 0 ends the loop just as -1 does.
     */
    private fun copyWithByteLimit(
        input: InputStream,
        dest: File,
        maxBytes: Long,
    ): CopyWithLimitResult {
        var copied = 0L
        val buffer = ByteArray(16 * 1024)
        dest.outputStream().use { out ->
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                copied += read.toLong()
                if (copied > maxBytes) {
                    dest.delete()
                    return CopyWithLimitResult.TooLarge
                }
                out.write(buffer, 0, read)
            }
        }
        // On Empty the zero-length file stays on disk, and callers delete it.
        return if (copied == 0L) CopyWithLimitResult.Empty else CopyWithLimitResult.Ok
    }

    /** Keeps stored logo path aligned with canonical PNG-only storage. */
    fun reconcileStoredBusinessLogoPath(context: Context) {
        // Acts only when logo.png exists and the profile names something else. In that case the
        // profile is pointed at logo.png and logo.jpg is removed. If the profile already names
        // logo.png, logo.jpg is left as it is.
        val profile = ProfileManager.profile
        val png = businessLogoFile(context, LOGO_FILE_NAME)
        if (!png.isFile) return
        if (profile.logoPath == LOGO_FILE_NAME) return
        ProfileManager.saveProfile(profile.copy(logoPath = LOGO_FILE_NAME))
        val legacyJpg = businessLogoFile(context, "logo.jpg")
        if (legacyJpg.isFile) legacyJpg.delete()
    }

    /**
     * Fixed lookup order: logo.png wins even when logoPath names another file, then logo.jpg, and
     * only then the stored name.
     */
    private fun resolveBusinessLogoFile(context: Context, logoPath: String): File? {
        val png = businessLogoFile(context, LOGO_FILE_NAME)
        if (png.isFile) return png
        val legacyJpg = businessLogoFile(context, "logo.jpg")
        if (legacyJpg.isFile) return legacyJpg
        if (logoPath.isBlank()) return null
        val named = businessLogoFile(context, logoPath)
        return named.takeIf { it.isFile }
    }

    /** PNG sources within size limits are copied byte-for-byte to preserve alpha. */
    private fun ingestLogoFilePreservingPngAlpha(
        sourceFile: File,
        destFile: File,
        sizeCapPx: Int,
    ): Boolean {
        // A PNG whose size is unknown, meaning maxEdgePx returned null, falls through to
        // re-encoding.
        if (BusinessLogoFiles.isPng(sourceFile)) {
            val maxEdge = BusinessLogoFiles.maxEdgePx(sourceFile)
            if (maxEdge != null && maxEdge <= sizeCapPx) {
                sourceFile.inputStream().use { input ->
                    destFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // Success means a non-empty destination file exists.
                return destFile.isFile && destFile.length() > 0L
            }
        }
        return normalizeLogoImageFile(sourceFile, destFile, sizeCapPx)
    }

    private fun normalizeLogoImageFile(
        sourceFile: File,
        destFile: File,
        sizeCapPx: Int,
    ): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
        // logoDecodeOptions keeps premultiplication off, unlike the job photo decode.
        val opts = logoDecodeOptions(bounds.outWidth, bounds.outHeight, sizeCapPx)
        val decoded = BitmapFactory.decodeFile(sourceFile.absolutePath, opts) ?: return false
        return try {
            // Either helper may return the very bitmap it was given, so the !== checks make sure
            // each distinct bitmap is recycled exactly once. The decoded bitmap is freed only in
            // the outer finally.
            val scaled = BusinessLogoAlpha.scalePreservingAlpha(decoded, sizeCapPx)
            val pngReady = BusinessLogoAlpha.bitmapForPngEncode(scaled)
            if (scaled !== decoded && scaled !== pngReady) scaled.recycle()
            try {
                destFile.outputStream().use { out ->
                    pngReady.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
            } finally {
                if (pngReady !== decoded) pngReady.recycle()
            }
        } finally {
            decoded.recycle()
        }
    }

    /**
     * A convenience overload that fixes the format to JPEG for job photos.
     */
    private fun normalizeImageFile(
        sourceFile: File,
        destFile: File,
        sizeCapPx: Int,
        jpegQuality: Int,
    ): Boolean =
        normalizeImageFile(sourceFile, destFile, sizeCapPx, Bitmap.CompressFormat.JPEG, jpegQuality)

    private fun normalizeImageFile(
        sourceFile: File,
        destFile: File,
        sizeCapPx: Int,
        format: Bitmap.CompressFormat,
        compressQuality: Int,
    ): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
        val opts = BitmapFactory.Options().apply {
            inSampleSize = inSampleSizeForMaxEdge(bounds.outWidth, bounds.outHeight, sizeCapPx)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeFile(sourceFile.absolutePath, opts) ?: return false
        return try {
            val scaled = BusinessLogoAlpha.scalePreservingAlpha(decoded, sizeCapPx)
            try {
                destFile.outputStream().use { out ->
                    scaled.compress(format, compressQuality.coerceIn(50, 100), out)
                }
            } finally {
                // The scaled copy is freed here when it differs from decoded, and decoded is freed
                // in the outer finally.
                if (scaled !== decoded) scaled.recycle()
            }
        } finally {
            decoded.recycle()
        }
    }

    fun deleteFile(context: Context, clientId: String, ref: JobPhotoRef) {
        // The Boolean returned by delete is ignored, so a missing file goes unreported.
        fileFor(context, clientId, ref).delete()
    }

    fun deleteAllForClient(context: Context, clientId: String) {
        // directory() recreates the folder with mkdirs, and the folder is then removed together
        // with everything under it.
        directory(context, clientId).deleteRecursively()
    }

    /**
     * Opens a previously stored photo in the system viewer. Returns false when the file is missing
     * or no app can handle the image MIME type.
     */
    fun openWithViewer(context: Context, clientId: String, ref: JobPhotoRef): Boolean {
        val f = fileFor(context, clientId, ref)
        // A missing file returns false before any content Uri is built.
        if (!f.exists()) return false
        val mime =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase())
                ?: "image/*"
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, f)
        val intent =
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                // The read grant lets the chosen viewer open the content Uri.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK allows starting from a non-Activity context, and it is set on both the
                // viewer intent and the chooser.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        return try {
            // Returns true once the chooser starts, without knowing which app the user then picks.
            context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Ok carries a ref that includes the creation timestamp taken after the photo was stored.
     */
    sealed class JobPhotoIngestResult {
        data class Ok(val ref: JobPhotoRef) : JobPhotoIngestResult()
        data object Unreadable : JobPhotoIngestResult()
        data object TooLarge : JobPhotoIngestResult()
    }
}
