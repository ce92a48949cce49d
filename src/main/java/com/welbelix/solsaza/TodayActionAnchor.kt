/*
 * Holds a client id, a quote id, and bar label text together.
 */
package com.welbelix.solsaza

internal data class TodayActionAnchor(
    val clientId: String,
    val quoteId: String,
    val barLabel: String,
)
