/*
 * Effect result that, on disposal, asks QuoteScheduleUndoHandoff to abandon undo arming for this
 * client and quote if nothing was committed.
 */
package com.welbelix.solsaza

import androidx.compose.runtime.DisposableEffectResult

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.QuoteScheduleUndoHandoff

internal class ScheduleScreenDisposable(
    private val client: BusinessClient?,
    private val focusQuoteId: String,
) : DisposableEffectResult {
    override fun dispose() {
        // A null client passes a null id.
        QuoteScheduleUndoHandoff.abandonArmingIfNoCommit(client?.id, focusQuoteId)
    }
}
