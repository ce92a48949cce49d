/*
 * Sends files to other apps through the system share chooser. CSV text is first written to a cache
 * subfolder, then passed to shareReportFile, which wraps the file in a FileProvider content URI
 * under the packageName + ".fileprovider" authority.
 */
package com.welbelix.solsaza.platform

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

class AndroidShareUtility(private val context: Context) {

    fun shareTaxCsv(csvData: String, year: Int) {
        // The name depends only on year, so sharing the same year again overwrites the same cache
        // file.
        val fileName = "Tax_summary_$year.csv"
        shareTextFile(csvData, fileName, "text/csv", "Tax summary for $year")
    }

    fun shareReportFile(file: File, mimeType: String, subject: String, body: String = "") {
        try {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                if (body.isNotBlank()) {
                    putExtra(Intent.EXTRA_TEXT, body)
                }
                // The read grant lets the receiving app open the content URI without any storage
                // permission of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(
                Intent.createChooser(intent, "Send or save file").apply {
                    // This flag lets startActivity work when context is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        } catch (_: Exception) {}
    }

    private fun shareTextFile(data: String, fileName: String, mimeType: String, subject: String) {
        try {
            val cacheDir = File(context.cacheDir, "cache_share").apply { mkdirs() }
            val cacheFile = File(cacheDir, fileName)
            cacheFile.writeText(data)
            shareReportFile(cacheFile, mimeType, subject)
        } catch (_: Exception) {}
    }
}
