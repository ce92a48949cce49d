/*
 * Supplies a DisposableEffectResult whose dispose does nothing.
 */
package com.welbelix.solsaza

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
