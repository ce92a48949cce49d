/*
 * Writes a password-protected accountant ZIP to a chosen document on the IO dispatcher, then
 * reports success or failure in a toast and, on success with a known name, shares the document.
 */
package com.welbelix.solsaza

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.RegistryManager
import com.solsaza.registry.RegistryBackedInternalSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun finishAccountantExport(
    context: Context,
    nameSnapshot: String?,
    uri: Uri,
    pwdSnapshot: String,
    manager: RegistryManager,
    snapshot: AccountantExportSnapshot,
    includeQuickBooks: Boolean,
) {
    // ok is false when no output stream opens; otherwise it is whatever the ZIP writer returns. A
    // thrown exception skips the toast and propagates after the finally block.
    val ok = withContext(Dispatchers.IO) {
        // A char array copy is used so the password can be overwritten after writing; the snapshot
        // string itself stays untouched.
        val pw = pwdSnapshot.toCharArray()
        try {
            val out = context.contentResolver.openOutputStream(uri) ?: return@withContext false
            out.use {
                val settings = RegistryBackedInternalSettings(manager)
                val entries = ExpenseRegistry(manager).getAllEntries()
                AccountantPackExporter.writePasswordProtectedZipForPc(
                    context = context,
                    clients = ClientManager.getAllClients(),
                    expenses = entries,
                    settings = settings,
                    out = it,
                    password = pw,
                    dateRange = snapshot.range,
                    exportPeriodDescription = snapshot.readmeLabel,
                    includeQuickBooks = includeQuickBooks,
                )
            }
        } finally {
            // Wipe the password copy whatever the outcome
            pw.fill('\u0000')
        }
    }
    // Runs back on the caller's context after the IO block has finished.
    Toast.makeText(
        context,
        if (ok) "Saved for accountant." else "Couldn’t build the accountant ZIP. Try again with fewer quotes or more free space.",
        Toast.LENGTH_LONG,
    ).show()
    // Sharing needs both a successful write and a non-null name; a null name saves silently.
    if (ok && nameSnapshot != null) {
        shareAccountantExportUri(context, uri, nameSnapshot)
    }
}
