/*
 * Merges clients restored from a backup into the current list by id; for an id on both sides, the
 * backup row wins and its quotes are combined with the current ones by quoteId.
 */
package com.solsaza.logic.core

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.billing.Quote

object ClientRestoreMerge {
    fun mergeClients(current: List<BusinessClient>, fromBackup: List<BusinessClient>): List<BusinessClient> {
        val merged = current.associateBy { it.id }.toMutableMap()

        fromBackup.forEach { backupClient ->
            val existing = merged[backupClient.id]
            if (existing == null) {
                merged[backupClient.id] = backupClient
            } else {
                merged[backupClient.id] = mergeClientRow(existing, backupClient)
            }
        }

        // Current clients come first in their order, followed by backup-only ones, because
        // associateBy keeps insertion order.
        return merged.values.toList()
    }

    private fun mergeClientRow(existing: BusinessClient, backup: BusinessClient): BusinessClient {
        val quotesById = existing.quotes.associateBy { it.quoteId }.toMutableMap()
        backup.quotes.forEach { quotesById[it.quoteId] = it }
        // Quotes found only in the current row survive, and a backup quote with the same quoteId
        // replaces the current one.
        return backup.copy(quotes = quotesById.values.toMutableList())
    }
}
