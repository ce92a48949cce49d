package com.welbelix.solsaza

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

/**
 * Restores the window's previous soft input mode when disposed.
 */
internal class SoftInputModeDisposable(
    private val window: Window,
    private val previous: Int
) : DisposableEffectResult {
    /**
     * Puts back the mode captured when the effect started, undoing its change.
     */
    override fun dispose() {
        window.setSoftInputMode(previous)
    }
}
