package com.welbelix.solsaza.delivery

private const val TAG = "WebViewPrintSession"

/**
 * The export is given up to 45 seconds.
 */
private const val EXPORT_TIMEOUT_MS = 45_000L

private const val LAYOUT_INITIAL_DELAY_MS = 300L

private const val LAYOUT_STABILIZE_MS = 3_000L
