/*
 * Keys under which RegistryBackedInternalSettings stores, through RegistryManager, the
 * category-account JSON map, four IIF account titles, and the last and previous export timestamps.
 */
package com.solsaza.registry

object QuickBooksExportPreferenceKeys {
    const val CATEGORY_ACCOUNT_MAP = "QB_CATEGORY_ACCOUNT_MAP"
    const val BANK_ACCOUNT_IIF = "QB_IIF_BANK_ACCNT"
    const val INCOME_ACCOUNT_IIF = "QB_IIF_INCOME_ACCNT"
    const val AR_ACCOUNT_IIF = "QB_IIF_AR_ACCNT"
    const val SALES_TAX_ACCOUNT_IIF = "QB_IIF_SALES_TAX_ACCNT"
    const val LAST_EXPORT_TIMESTAMP = "LAST_EXPORT_TIMESTAMP"
    const val PREVIOUS_EXPORT_TIMESTAMP = "PREVIOUS_EXPORT_TIMESTAMP"
}
