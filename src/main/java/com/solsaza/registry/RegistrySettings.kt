/*
 * Turns the string key/value storage of RegistryManager into typed settings: six Boolean flags and
 * three number floors. Nothing is cached, so every get or set goes straight to RegistryManager. A
 * Boolean getter returns its default only when the key is absent. Any stored text other than
 * "true" (in any letter case) reads as false. Each floor is read with a minimum of 99 and is
 * written only by its raise method when the new value is larger, so it never goes down.
 */
package com.solsaza.registry

import com.solsaza.logic.RegistryManager
import kotlin.ranges.coerceAtLeast

/**
 * Typed wrapper around [RegistryManager] key/value facts used by Nivo78 workflow, numbering, and exports.
 */
class RegistrySettings(
    private val registryManager: RegistryManager,
) {
    /**
     * These strings are the stored key names, so renaming one makes an earlier saved value
     * unreadable, and the property falls back to its default.
     */
    companion object {
        private const val KEY_ENABLE_ASSISTED_MODE = "enable_assisted_mode"
        private const val KEY_SHOW_ARCHIVED = "show_archived_clients_and_quotes"
        private const val KEY_SHOW_LOCKED_PLAN_PREVIEWS = "show_locked_plan_previews"
        private const val KEY_BCC_USER_ON_OUTBOUND = "bcc_user_on_outbound_comms"
        private const val KEY_HOSTED_QUOTE_EMAIL_LINKS = "hosted_quote_email_links_enabled"
        private const val KEY_QUICKBOOKS_EXPORTS_ENABLED = "quickbooks_exports_enabled"
        private const val KEY_JOB_NUMBER_SEQUENCE_FLOOR = "job_number_sequence_floor"
        private const val KEY_INVOICE_NUMBER_SEQUENCE_FLOOR = "invoice_number_sequence_floor"
        private const val KEY_RECEIPT_NUMBER_SEQUENCE_FLOOR = "receipt_number_sequence_floor"
    }

    /**
     * Defaults to true only while the key has never been saved; a stored "false" or unparsable
     * text such as "yes" reads as false.
     */
    var enableAssistedMode: Boolean
        get() = registryManager.loadData(KEY_ENABLE_ASSISTED_MODE)?.toBoolean() ?: true
        set(value) {
            registryManager.saveData(KEY_ENABLE_ASSISTED_MODE, value.toString())
        }

    /**
     * Unlike the assisted-mode flag, this one defaults to false when absent.
     */
    var showArchivedClientsAndQuotes: Boolean
        get() = registryManager.loadData(KEY_SHOW_ARCHIVED)?.toBoolean() ?: false
        set(value) {
            registryManager.saveData(KEY_SHOW_ARCHIVED, value.toString())
        }

    var showLockedPlanPreviews: Boolean
        get() = registryManager.loadData(KEY_SHOW_LOCKED_PLAN_PREVIEWS)?.toBoolean() ?: true
        set(value) {
            registryManager.saveData(KEY_SHOW_LOCKED_PLAN_PREVIEWS, value.toString())
        }

    var bccUserOnOutboundComms: Boolean
        get() = registryManager.loadData(KEY_BCC_USER_ON_OUTBOUND)?.toBoolean() ?: false
        set(value) {
            registryManager.saveData(KEY_BCC_USER_ON_OUTBOUND, value.toString())
        }

    var hostedQuoteEmailLinksEnabled: Boolean
        get() = registryManager.loadData(KEY_HOSTED_QUOTE_EMAIL_LINKS)?.toBoolean() ?: true
        set(value) {
            registryManager.saveData(KEY_HOSTED_QUOTE_EMAIL_LINKS, value.toString())
        }

    var quickBooksExportsEnabled: Boolean
        get() = registryManager.loadData(KEY_QUICKBOOKS_EXPORTS_ENABLED)?.toBoolean() ?: true
        set(value) {
            registryManager.saveData(KEY_QUICKBOOKS_EXPORTS_ENABLED, value.toString())
        }

    /**
     * Highest job number recorded so far; never below 99. Only ever raised, via
     * [raiseJobNumberSequenceFloor].
     */
    fun readJobNumberSequenceFloor(): Long {
        // toLongOrNull turns non-numeric text into null, which gives 99. Numbers are clamped, so a
        // stored "42" reads 99 and "150" reads 150.
        return registryManager.loadData(KEY_JOB_NUMBER_SEQUENCE_FLOOR)?.toLongOrNull()?.coerceAtLeast(99L) ?: 99L
    }

    fun raiseJobNumberSequenceFloor(candidate: Long) {
        // Example with a stored 120: raise(50) clamps to 99 and writes nothing, raise(120) writes
        // nothing because it only equals the current value, and raise(130) saves "130".
        val floor = candidate.coerceAtLeast(99L)
        val current = readJobNumberSequenceFloor()
        if (floor > current) {
            registryManager.saveData(KEY_JOB_NUMBER_SEQUENCE_FLOOR, floor.toString())
        }
    }

    /**
     * Highest invoice number recorded so far; never below 99. Parallel to [readJobNumberSequenceFloor]
     * and raised via [raiseInvoiceNumberSequenceFloor].
     */
    fun readInvoiceNumberSequenceFloor(): Long {
        return registryManager.loadData(KEY_INVOICE_NUMBER_SEQUENCE_FLOOR)?.toLongOrNull()?.coerceAtLeast(99L) ?: 99L
    }

    /**
     * Same clamp-and-compare rule as the job floor, applied to the invoice key.
     */
    fun raiseInvoiceNumberSequenceFloor(candidate: Long) {
        val floor = candidate.coerceAtLeast(99L)
        val current = readInvoiceNumberSequenceFloor()
        if (floor > current) {
            registryManager.saveData(KEY_INVOICE_NUMBER_SEQUENCE_FLOOR, floor.toString())
        }
    }

    /**
     * Highest receipt number recorded so far; never below 99. Parallel to [readJobNumberSequenceFloor]
     * and raised via [raiseReceiptNumberSequenceFloor].
     */
    fun readReceiptNumberSequenceFloor(): Long {
        return registryManager.loadData(KEY_RECEIPT_NUMBER_SEQUENCE_FLOOR)?.toLongOrNull()?.coerceAtLeast(99L) ?: 99L
    }

    /**
     * Same clamp-and-compare rule as the job floor, applied to the receipt key.
     */
    fun raiseReceiptNumberSequenceFloor(candidate: Long) {
        val floor = candidate.coerceAtLeast(99L)
        val current = readReceiptNumberSequenceFloor()
        if (floor > current) {
            registryManager.saveData(KEY_RECEIPT_NUMBER_SEQUENCE_FLOOR, floor.toString())
        }
    }
}
