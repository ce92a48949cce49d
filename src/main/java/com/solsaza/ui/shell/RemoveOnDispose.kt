/*
 * Disposable effect result that runs the supplied remove callback when disposed.
 */
package com.solsaza.ui.shell

import androidx.compose.runtime.DisposableEffectResult

class RemoveOnDispose(
    private val remove: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        remove()
    }
}
