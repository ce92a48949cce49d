/*
 * Builds the stress sample bundle on the IO dispatcher, then shows a long toast with the file
 * count and the output folder's name.
 */
package com.welbelix.solsaza

import android.content.Context
import android.widget.Toast
import com.welbelix.solsaza.debug.StressExportSampleBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportSamplesAndToast(context: Context) {
    val r = withContext(Dispatchers.IO) { StressExportSampleBundle.exportAll(context) }
    Toast.makeText(
        context,
        "Samples: ${r.fileCount} files\n${r.outputDir.name}",
        Toast.LENGTH_LONG,
    ).show()
}
