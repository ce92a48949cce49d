/*
 * Gives one fixed opaque ARGB color, as a Long, for each quote status.
 */
package com.solsaza.ui

import com.solsaza.logic.QuoteStatus

/**
 * Canonical quote-status ARGB values for color-chip fills,
 * one per [com.solsaza.logic.QuoteStatus].
 */
object QuoteStatusColors {

    /**
     * The when has no else branch, so it compiles only while it names every status, and a new
     * status needs its own color here.
     */
    fun argbHex(status: QuoteStatus): Long = when (status) {
        QuoteStatus.APPROVED -> 0xFFF59E0B
        QuoteStatus.COMPLETED -> 0xFF0891B2
        QuoteStatus.DECLINED -> 0xFFDC2626
        QuoteStatus.EXPIRED -> 0xFFEF4444
        QuoteStatus.INVOICE_SENT -> 0xFF14B8A6
        QuoteStatus.LOCKED -> 0xFF0284C7
        QuoteStatus.PAID -> 0xFF059669
        QuoteStatus.PARTIAL_PAID -> 0xFFD97706
        QuoteStatus.REFUNDED -> 0xFFBE185D
        QuoteStatus.SCHEDULED -> 0xFF2563EB
        QuoteStatus.SENT -> 0xFFF97316
        QuoteStatus.DRAFT -> 0xFF6B7280
    }
}
