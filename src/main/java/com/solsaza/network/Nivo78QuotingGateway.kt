/*
 * Treats an endpoint as configured only when it is non-blank after trimming and free of the
 * placeholder host substring.
 */
package com.solsaza.network

const val NIVO78_QUOTING_GATEWAY_PLACEHOLDER_SUBSTRING = "nivo78.example"

fun isNivo78QuotingSyncEndpointConfigured(url: String): Boolean {
    val trimmed = url.trim()
    return trimmed.isNotEmpty() &&
        !trimmed.contains(NIVO78_QUOTING_GATEWAY_PLACEHOLDER_SUBSTRING, ignoreCase = true)
}
