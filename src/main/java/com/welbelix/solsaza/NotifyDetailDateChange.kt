/*
 * Passes highlightDate to the optional date-change callback, and does nothing when no callback is
 * given.
 */
package com.welbelix.solsaza

import java.time.LocalDate

private suspend fun notifyDetailDateChange(
    onDetailDateChange: ((LocalDate) -> Unit)?,
    highlightDate: LocalDate,
) {
    if (onDetailDateChange != null) onDetailDateChange.invoke(highlightDate)
}
