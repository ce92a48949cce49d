/*
 * Serves as cleanup for a DisposableEffect: when the effect leaves composition or restarts, it
 * reports the screen exit to autoLockLogic together with the note registry.
 */
package com.solsaza.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.solsaza.logic.AutoLockLogic
import com.solsaza.logic.NoteStateRegistry

private class ScreenExitDisposable(
    private val autoLockLogic: AutoLockLogic,
    private val noteRegistry: NoteStateRegistry
) : DisposableEffectResult {
    override fun dispose() {
        autoLockLogic.onScreenExit(noteRegistry)
    }
}
