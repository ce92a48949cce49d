package com.welbelix.solsaza.ui.security

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

@Composable
fun SecureWindowEffect() {
    val view = LocalView.current
    // Keyed on Unit, so the flag is set once when this enters composition and cleared when it
    // leaves. FLAG_SECURE blocks screenshots and screen recording of the window.
    DisposableEffect(Unit) {
        // If the view's context is not an Activity, nothing is set or cleared.
        val activity = view.context as? Activity
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
