package com.welbelix.solsaza

import com.solsaza.logic.export.AccountantExportDateRange

/**
 * Holds a date range with its readme label.
 */
internal data class AccountantExportSnapshot(
    val range: AccountantExportDateRange,
    val readmeLabel: String
)
