package com.solsaza.core

/**
 * Centralized system services for the desktop/mobile environment.
 */
interface PlatformContext {
    /**
     * The label defaults to "N78-Ops" when the caller passes none.
     */
    fun copyToClipboard(text: String, label: String = "N78-Ops")
    fun showToast(message: String, isLong: Boolean = false)
}
