/*
 * This is an immutable value with a client id, a quote id and a bar label, compared by all three.
 */
package com.solsaza.ui.screens

internal data class TodayActionAnchor(
    val clientId: String,
    val quoteId: String,
    val barLabel: String,
)
