/*
 * Forwards the highlighted date to the optional detail-date callback; a null callback makes the
 * call do nothing.
 */
package com.solsaza.ui.schedule

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate

internal suspend fun CoroutineScope.notifyDetailDateChange(
    onDetailDateChange: ((LocalDate) -> Unit)?,
    highlightDate: LocalDate,
) {
    onDetailDateChange?.invoke(highlightDate)
}
