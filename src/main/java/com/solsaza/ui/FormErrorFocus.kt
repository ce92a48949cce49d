package com.solsaza.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Delay before a field with a validation error is focused and scrolled into view. */
const val FORM_ERROR_FOCUS_DELAY_MS = 48L

/**
 * Deferred queue order: [focus.requestFocus] runs **before** [BringIntoViewRequester.bringIntoView],
 * so the targeted row is focused first, then scrolled into the visible viewport.
 */
fun CoroutineScope.bringValidationTargetToView(
    focus: FocusRequester,
    bringIntoView: BringIntoViewRequester,
    delayMs: Long = FORM_ERROR_FOCUS_DELAY_MS,
): Job = launch {
    // Cancelling the returned Job during this delay skips both focus and scroll.
    delay(delayMs)
    // Focus runs before the scroll, so the scroll is requested for a row that already has focus.
    focus.requestFocus()
    bringIntoView.bringIntoView()
}

/**
 * Same as [bringValidationTargetToView] but without [FocusRequester] for grouped switch rows or
 * other non-editable containers that still need viewport reveal.
 */
fun CoroutineScope.bringValidationSectionToView(
    bringIntoView: BringIntoViewRequester,
    delayMs: Long = FORM_ERROR_FOCUS_DELAY_MS,
): Job = launch {
    // Same cancellable delay, but nothing is focused.
    delay(delayMs)
    bringIntoView.bringIntoView()
}
