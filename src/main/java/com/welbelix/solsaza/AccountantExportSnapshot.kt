package com.welbelix.solsaza

import com.solsaza.logic.export.AccountantExportDateRange

/**
 * Holds a date range with its readme label, visible only in this file.
 */
private data class AccountantExportSnapshot(
    val range: AccountantExportDateRange,
    val readmeLabel: String
)
