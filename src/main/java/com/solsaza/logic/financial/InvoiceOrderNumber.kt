package com.solsaza.logic.financial

import com.solsaza.logic.ClientManager
import com.solsaza.logic.QuoteOrderNumber

/**
 * Allocation des numéros de facture.
 *
 * Même logique que [QuoteOrderNumber] : séquence sur la partie numérique, avec un
 * plancher mémorisé dans les réglages du registre.
 */
object InvoiceOrderNumber {

    fun allInvoiceNumbersInUse(): Set<String> =
        ClientManager.getAllClients()
            .flatMap { it.quotes }
            .mapNotNull { it.invoiceNumber?.trim()?.takeIf { s -> s.isNotEmpty() } }
            .toSet()

    fun nextSequentialInvoiceNumber(occupied: Set<String>, storedFloor: Long): String {
        // Only trimmed, non-blank values are kept, so padded duplicates count once.
        val trimmed = occupied.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        return QuoteOrderNumber.nextSequentialJobNumber(trimmed, storedFloor)
    }

    fun allocateInvoiceNumber(): String {
        val occupied = allInvoiceNumbersInUse().toMutableSet()
        val storedFloor = ClientManager.registryManager?.settings?.readInvoiceNumberSequenceFloor()
            ?: 99L
        val next = nextSequentialInvoiceNumber(occupied, storedFloor)
        occupied.add(next)
        // Recording the issued number as the floor stops it being reissued before a quote stores
        // it; toLong() throws on a non-numeric result.
        ClientManager.registryManager?.settings?.raiseInvoiceNumberSequenceFloor(next.toLong())
        return next
    }

    fun reconcileStoredSequenceFloor() {
        val maxUsed = QuoteOrderNumber.maxNumericQuoteIdAtOrAboveMinimum(allInvoiceNumbersInUse())
        ClientManager.registryManager?.settings?.raiseInvoiceNumberSequenceFloor(maxUsed)
    }

    /** Conversion devis → facture : réutilise un numéro existant ou en attribue un nouveau. */
    fun allocateOnConversion(@Suppress("UNUSED_PARAMETER") existingQuoteId: String, alreadyAssigned: String?): String {
        // A number already assigned is reused, so repeating a conversion never consumes a new one.
        alreadyAssigned?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return allocateInvoiceNumber().ifEmpty {
            error("N78-Ops: invoice number allocation failed")
        }
    }
}
