package com.solsaza.ui.schedule

import androidx.compose.ui.graphics.Color
import com.solsaza.logic.calendar.IndAppointment

/** One row in the browse-day schedule list. */
internal data class BrowseDayUnifiedItem(
    val sortMillis: Long,
    val timePrefix: String,
    val title: String,
    val textColor: Color,
    val device: IndAppointment?,
    val detailLine: String? = null,
    val moveQuote: Pair<String, String>? = null,
    /** Lead client id for move cards. */
    val moveLeadClientId: String? = null,
)
