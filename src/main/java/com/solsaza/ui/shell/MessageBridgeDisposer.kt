/*
 * Compose effect result that clears the shared message bridge's showMessage callback when
 * disposed.
 */
package com.solsaza.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import com.solsaza.ui.SolsaZaAppMessageBridge

class MessageBridgeDisposer : DisposableEffectResult {
    override fun dispose() {
        SolsaZaAppMessageBridge.showMessage = null
    }
}
