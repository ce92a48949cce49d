package com.solsaza.logic

object TierRegistryCounts {
    /**
     * Active quotes under archived clients are not counted.
     */
    fun activeQuoteCount(): Int =
        ClientManager.allClients
            .asSequence()
            .filter { !it.isArchived }
            .flatMap { it.quotes.asSequence() }
            .count { !it.isArchived }

    fun nonArchivedProfileCount(): Int =
        ClientManager.allClients.count { !it.isArchived }
}
