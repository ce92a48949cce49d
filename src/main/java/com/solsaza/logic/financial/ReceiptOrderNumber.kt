package com.solsaza.logic.financial

import com.solsaza.logic.ClientManager
import com.solsaza.logic.QuoteOrderNumber

/**
 * Allocates payment receipt numbers on settlement.
 * Reads the numbers in use from [ClientManager] to pick the next free slot, then raises the
 * stored sequence floor so an issued number is not handed out again.
 */
object ReceiptOrderNumber {

    /** Registry-backed issued receipt numbers (trimmed, unique). */
    fun allReceiptNumbersInUse(): Set<String> =
        ClientManager.getAllClients()
            .asSequence()
            .flatMap { it.quotes.asSequence() }
            .mapNotNull { q -> q.receiptNumber?.trim()?.takeIf { it.isNotEmpty() } }
            .toSet()

    /**
     * @param occupied e.g. [allReceiptNumbersInUse]
     * @param storedFloor persisted upper bound from prior issuances
     */
    fun nextSequentialReceiptNumber(occupied: Set<String>, storedFloor: Long): String {
        // Caller sets may hold padded or blank entries, which are trimmed or dropped before
        // sequencing.
        val occ = occupied
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
        return QuoteOrderNumber.nextSequentialJobNumber(occ, storedFloor)
    }

    /**
     * Next free number for this settlement; the stored sequence floor is raised to it.
     */
    fun allocateReceiptNumber(): String {
        val used = allReceiptNumbersInUse().toMutableSet()
        // Without registry settings the floor defaults to 99 and the raise below is skipped, so
        // nothing is persisted.
        val floor = ClientManager.registryManager?.settings?.readReceiptNumberSequenceFloor() ?: 99L
        val id = nextSequentialReceiptNumber(used, floor)
        used.add(id)
        // toLong requires a numeric id and throws NumberFormatException otherwise.
        ClientManager.registryManager?.settings?.raiseReceiptNumberSequenceFloor(id.toLong())
        return id
    }

    fun reconcileStoredSequenceFloor() {
        val occ = allReceiptNumbersInUse()
        // Lifts the stored floor to the highest in-use number in the band, so the floor is never
        // below an issued number.
        val maxInBand = QuoteOrderNumber.maxNumericQuoteIdAtOrAboveMinimum(occ)
        ClientManager.registryManager?.settings?.raiseReceiptNumberSequenceFloor(maxInBand)
    }

    /**
     * Returns [alreadyAssigned] trimmed when it is not blank, otherwise allocates a new receipt number.
     */
    fun allocateOnSettlement(alreadyAssigned: String?): String {
        // A blank or whitespace-only value counts as unassigned, and an existing number is reused
        // on later settlements.
        val trimmed = alreadyAssigned?.trim()?.takeIf { it.isNotEmpty() }
        if (trimmed != null) return trimmed
        val next = allocateReceiptNumber()
        // An empty allocation throws IllegalStateException instead of returning a blank receipt
        // number.
        return next.ifEmpty {
            error("N78-Ops: receipt number allocation failed")
        }
    }
}
