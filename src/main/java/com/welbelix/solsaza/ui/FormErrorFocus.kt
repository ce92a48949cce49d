package com.welbelix.solsaza.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Delay before focusing and scrolling to a field after validation sets an error.
 * Short delay lets Compose lay out the revealed field before focus + scroll.
 */
internal const val FORM_ERROR_FOCUS_DELAY_MS = 48L

/**
 * Returns the Job so a newer validation pass can cancel a pending focus. Cancelling the scope also
 * drops it.
 */
internal fun CoroutineScope.bringValidationTargetToView(
    focus: FocusRequester,
    bringIntoView: BringIntoViewRequester,
    delayMs: Long = FORM_ERROR_FOCUS_DELAY_MS
): Job = launch {
    delay(delayMs)
    // Focus is requested before scrolling, once the delay has let the field lay out.
    focus.requestFocus()
    bringIntoView.bringIntoView()
}

/** Use when the invalid control is not [Modifier.focusRequester] but should be brought into view (e.g. collapsible section). */
internal fun CoroutineScope.bringValidationSectionToView(
    bringIntoView: BringIntoViewRequester,
    delayMs: Long = FORM_ERROR_FOCUS_DELAY_MS
): Job = launch {
    delay(delayMs)
    bringIntoView.bringIntoView()
}
