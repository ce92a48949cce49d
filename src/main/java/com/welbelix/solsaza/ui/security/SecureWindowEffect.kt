package com.welbelix.solsaza.ui.security

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

private var secureWindowHolders = 0

@Composable
fun SecureWindowEffect() {
    val view = LocalView.current
    // Keyed on Unit, so the flag is set once when this enters composition and cleared when the
    // last secure screen leaves (an outgoing screen must not clear it for the incoming one). FLAG_SECURE blocks screenshots and screen recording of the window.
    DisposableEffect(Unit) {
        // If the view's context is not an Activity, nothing is set or cleared.
        val activity = view.context as? Activity
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE); secureWindowHolders++
        onDispose {
            if (--secureWindowHolders == 0) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
