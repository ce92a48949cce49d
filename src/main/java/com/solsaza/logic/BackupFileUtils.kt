package com.solsaza.logic

import android.content.Context
import com.solsaza.logic.export.ExportEngine
import java.io.File

/** Reading a backup file picked for restore. */
object BackupFileUtils {

    /**
     * The file's bytes, or null when it cannot be read or is larger than an import may be
     * ([ExportEngine.MAX_BACKUP_JSON_CHARS]).
     */
    fun readBackupBytesCapped(context: Context, file: File): ByteArray? = try {
        if (!file.isFile || file.length() > ExportEngine.MAX_BACKUP_JSON_CHARS) null else file.readBytes()
    } catch (_: Exception) {
        null
    }
}
