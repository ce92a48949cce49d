package com.welbelix.solsaza.ui.pdf

import androidx.compose.ui.graphics.Color

/** Fixed print colors of the quote/invoice document: the page is always white paper, whatever the app theme. */
object DocColors {
    val slate400 = Color(0xFF94A3B8)
    val slate500 = Color(0xFF64748B)
    val slate600 = Color(0xFF475569)
    val slate700 = Color(0xFF334155)
    val slate900 = Color(0xFF0F172A)
    val border = Color(0xFFE2E8F0)
    val amountBoxBg = Color(0xFFF8FAFC)

    /** Same blue as the HTML export's table header (DocumentQuoteTheme.TABLE_HEADER_BLUE_HEX). */
    val headerBlue = Color(0xFF283593)
    val discountGreen = Color(0xFF15803D)
}
