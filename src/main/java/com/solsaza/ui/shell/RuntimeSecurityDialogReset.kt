/*
 * Re-arms the runtime security dialog by clearing its dismissed flag whenever the message list is
 * empty.
 */
package com.solsaza.ui.shell

import androidx.compose.runtime.MutableState

internal suspend fun runtimeSecurityDialogReset(
    messages: MutableState<List<String>>,
    dismissed: MutableState<Boolean>,
) {
    if (messages.value.isEmpty()) {
        dismissed.value = false
    }
}
