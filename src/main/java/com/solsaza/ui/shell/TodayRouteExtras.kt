package com.solsaza.ui.shell

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.billing.Quote

/** Optional callbacks passed from the shell into the Today route. */
data class TodayRouteExtras(
    val onChaseArPayment: (Quote, BusinessClient) -> Unit = { _, _ -> },
    val onRunScheduledBackup: (suspend () -> Unit)? = null,
    val onShareQuickBooksEncrypted: ((ByteArray, String, () -> Unit) -> Unit)? = null,
)
