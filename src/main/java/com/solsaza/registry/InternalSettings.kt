package com.solsaza.registry

/**
 * Maps internal category *codes* to QuickBooks account names
 * and exposes IIF header account titles.
 */
interface InternalSettings {
    /** Resolved QuickBooks account *name* for an internal category code. */
    fun getMappedAccount(category: String): String

    /**
     * Account titles written into IIF output; the registry-backed implementation falls back to a
     * fixed title when none is stored.
     */
    val bankAccountNameForIif: String
    val incomeAccountForIif: String
    val accountsReceivableAccountForIif: String
    val salesTaxPayableAccountForIif: String

    /**
     * In the registry-backed implementation, epoch milliseconds, or 0 when nothing is recorded.
     */
    val lastExportTimestamp: Long
    fun markExportCompleted()
    /**
     * Restores the stamp that preceded the last markExportCompleted.
     */
    fun rewindQuickBooksExport()
}
