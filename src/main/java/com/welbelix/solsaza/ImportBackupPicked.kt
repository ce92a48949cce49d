/*
 * Runs the backup copy off the main thread, then tells the user the result with a toast and, on
 * success only, refreshes the file list first.
 */
package com.welbelix.solsaza

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBackupPicked(
    context: Context,
    uri: Uri,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
) {
    // Switching to the IO dispatcher keeps the file copy off the caller's thread; the returned
    // Throwable is only checked for null.
    val err = withContext(Dispatchers.IO) { copyImportBackup(context, uri, dataDir) }
    if (err != null) {
        Toast.makeText(
            context,
            "Couldn’t copy that file here. Try another attachment, location, or format (.json or .zip).",
            Toast.LENGTH_LONG,
        ).show()
    } else {
        // Refreshing before the toast lets the new file appear in the list the message points to.
        refreshData(dataDir, files, dataRefreshTick)
        Toast.makeText(
            context,
            "Backup copied into the list below. When you are ready, tap Restore on that row.",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
