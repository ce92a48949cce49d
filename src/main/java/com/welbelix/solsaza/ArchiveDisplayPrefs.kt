/*
 * Keeps one private boolean, read and written through the application context, saying whether
 * archived clients and quotes are shown.
 */
package com.welbelix.solsaza

import android.content.Context

object ArchiveDisplayPrefs {
    private const val NAME = "SolsaZa_registry_display"
    private const val KEY_SHOW_ARCHIVED = "show_archived_clients_and_quotes"

    /**
     * Reads false until a value has been stored.
     */
    fun isShowArchivedClientsAndQuotes(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHOW_ARCHIVED, false)

    fun setShowArchivedClientsAndQuotes(context: Context, show: Boolean) {
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOW_ARCHIVED, show)
            .apply()
    }
}
