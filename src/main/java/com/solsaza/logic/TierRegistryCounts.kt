/*
 * Counts, across all clients from ClientManager, the non-archived profiles and the non-archived
 * quotes held by those non-archived profiles.
 */
package com.solsaza.logic

object TierRegistryCounts {
    fun activeQuoteCount(): Int =
        ClientManager.getAllClients()
            .asSequence()
            .filter { !it.isArchived }
            .flatMap { it.quotes.asSequence() }
            .count { !it.isArchived }

    fun nonArchivedProfileCount(): Int =
        ClientManager.getAllClients().count { !it.isArchived }
}
