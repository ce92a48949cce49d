package com.welbelix.solsaza

import androidx.compose.runtime.State
import java.time.LocalDate

/** Reads the month grid's current registry persist sequence. */
private fun monthGridPersistSeq(registryPersistSeqGrid: State<Int>): Int = registryPersistSeqGrid.value

/** Month-grid date-cell tap: forwards the tapped date to [onDateClick]. */
private fun onMonthGridDateClick(onDateClick: (LocalDate) -> Unit, date: LocalDate?) {
    // A null date throws NullPointerException here, so onDateClick never receives null.
    onDateClick(date!!)
}
