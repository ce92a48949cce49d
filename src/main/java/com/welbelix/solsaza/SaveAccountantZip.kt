/*
 * Builds the accountant ZIP on the IO dispatcher, shows a toast for success or failure, and opens
 * the share step only when the ZIP was written and a name snapshot is present.
 */
package com.welbelix.solsaza

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.solsaza.logic.RegistryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAccountantZip(
    context: Context,
    nameSnapshot: String?,
    uri: Uri,
    manager: RegistryManager,
    snapshot: AccountantExportSnapshot,
    includeQuickBooksInAccountantPack: Boolean,
) {
    val zipOk =
        withContext(Dispatchers.IO) {
            writeAccountantZip(
                context = context,
                uri = uri,
                manager = manager,
                snapshot = snapshot,
                includeQuickBooksInAccountantPack = includeQuickBooksInAccountantPack,
            )
        }
    Toast.makeText(
        context,
        if (zipOk) "Saved for accountant." else "Couldn’t build the accountant ZIP. Try again with fewer quotes or more free space.",
        Toast.LENGTH_LONG,
    ).show()
    // A null nameSnapshot still saves the file but skips sharing.
    if (zipOk && nameSnapshot != null) {
        shareAccountantExportUri(context, uri, nameSnapshot)
    }
}
