/*
 * Clears the archive flag on one quote of one client by patching it through ClientManager.
 */
package com.solsaza.logic.quote

import com.solsaza.logic.ClientManager
import com.solsaza.logic.billing.Quote

object QuoteEditorArchiveActions {
    fun unarchiveQuote(clientId: String, quoteId: String) {
        ClientManager.patchQuote(clientId, quoteId) { it.copy(isArchived = false) }
    }
}
