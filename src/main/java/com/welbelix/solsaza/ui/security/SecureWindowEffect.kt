package com.welbelix.solsaza.ui.security

import android.app.Activity
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import java.util.WeakHashMap

private val secureHoldersByWindow = WeakHashMap<Window, Int>()

@Composable
fun SecureWindowEffect() {
    val view = LocalView.current
    // Keyed on Unit, so the flag is set once when this enters composition and cleared when the
    // last secure screen in that window leaves (an outgoing screen must not clear it for the incoming one). FLAG_SECURE blocks screenshots and screen recording of the window.
    DisposableEffect(Unit) {
        // If the view's context is not an Activity, nothing is set or cleared.
        val activity = view.context as? Activity
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (window != null) secureHoldersByWindow[window] = (secureHoldersByWindow[window] ?: 0) + 1
        onDispose {
            if (window != null) {
                val left = (secureHoldersByWindow[window] ?: 1) - 1
                if (left <= 0) {
                    secureHoldersByWindow.remove(window)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    secureHoldersByWindow[window] = left
                }
            }
        }
    }
}
