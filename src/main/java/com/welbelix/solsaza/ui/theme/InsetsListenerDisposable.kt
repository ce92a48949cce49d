/*
 * Clears the root view's window insets listener when the owning DisposableEffect is disposed.
 */
package com.welbelix.solsaza.ui.theme

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

class InsetsListenerDisposable(private val root: View) : DisposableEffectResult {
    override fun dispose() {
        ViewCompat.setOnApplyWindowInsetsListener(root, null)
    }
}
