/*
 * Any quote for the client with status exactly "Draft" means viewing it; otherwise a new quote is
 * created.
 */
package com.solsaza.logic

class ProtoClientRegistry {
    fun getQuoteAction(clientId: String, existingQuotes: List<ProtoQuoteRecord>): ProtoQuoteAction {
        val hasDraft = existingQuotes.any { it.clientId == clientId && it.status == "Draft" }
        return if (hasDraft) ProtoQuoteAction.VIEW_EXISTING else ProtoQuoteAction.CREATE_NEW
    }
}
