/*
 * Opens the destination URI for writing and hands the expense entries, all clients and
 * registry-backed settings to AccountantPackExporter, returning its success flag.
 */
package com.welbelix.solsaza

import android.content.Context
import android.net.Uri
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.RegistryManager
import com.solsaza.registry.RegistryBackedInternalSettings

internal fun writeAccountantZip(
    context: Context,
    uri: Uri,
    manager: RegistryManager,
    snapshot: AccountantExportSnapshot,
    includeQuickBooksInAccountantPack: Boolean,
): Boolean {
    // The return inside use closes the stream before the exporter's result leaves the function.
    context.contentResolver.openOutputStream(uri)?.use { fos ->
        val dataClone = RegistryBackedInternalSettings(manager)
        val allEntries = ExpenseRegistry(manager).getAllEntries()
        return AccountantPackExporter.writeZip(
            context = context,
            clients = ClientManager.getAllClients(),
            expenses = allEntries,
            settings = dataClone,
            out = fos,
            dateRange = snapshot.range,
            exportPeriodDescription = snapshot.readmeLabel,
            includeQuickBooks = includeQuickBooksInAccountantPack,
        )
    }
    // Reached only when openOutputStream gives null, so no ZIP was written.
    return false
}
