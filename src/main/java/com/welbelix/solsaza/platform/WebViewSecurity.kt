package com.welbelix.solsaza.platform

import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * Applies the app's restricted settings to a [WebView].
 */
fun WebView.applySolsaZaWebViewSecurity() {
    settings.apply {
        javaScriptEnabled = false
        allowContentAccess = true
        allowFileAccess = true
        // Never load http subresources into https pages.
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Turn off automatic dark rendering of page content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isAlgorithmicDarkeningAllowed = false
        } else {
            // forceDark is the control below API 33. From API 33 it is deprecated in favor of
            // isAlgorithmicDarkeningAllowed.
            @Suppress("DEPRECATION")
            forceDark = WebSettings.FORCE_DARK_OFF
        }
    }
}
