/*
 * Shows the bundled privacy policy HTML in a WebView inside a large AlertDialog. The WebView is
 * built once in the factory and set up before it loads the asset. When the dialog leaves
 * composition, onRelease stops and destroys it. The Close button and any dismiss request both call
 * onDismiss.
 */
package com.welbelix.solsaza.ui.common

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import com.welbelix.solsaza.platform.applySolsaZaWebViewSecurity
import kotlin.ranges.coerceIn

/**
 * Política de Privacidade - apresentada em janela maior e centralizada.
 */
@Composable
fun PrivacyPolicyDialog(onDismiss: () -> Unit) {
    val config = LocalConfiguration.current
    // The height is 58% of the screen height, clamped to 420–620 dp: an 800 dp screen gives 464
    // dp, a 640 dp screen gives 371.2 dp, raised to 420, and a 1200 dp screen gives 696 dp, cut to
    // 620.
    val webViewHeight = (config.screenHeightDp * 0.58f).dp.coerceIn(420.dp, 620.dp)

    // Setting usePlatformDefaultWidth to false lets the 0.94 width fraction apply instead of the
    // platform's default dialog width.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            androidx.compose.material3.Button(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = {
            Text("Privacy Policy")
        },
        text = {
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        // This runs before loadUrl, so the page loads under these settings.
                        applySolsaZaWebViewSecurity()
                        webViewClient = WebViewClient()
                        // The android_asset path maps to the app's assets directory.
                        loadUrl("file:///android_asset/privacy_policy.html")
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(webViewHeight)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                onRelease = { v ->
                    runCatching { v.stopLoading() }
                    runCatching { v.destroy() }
                }
            )
        },
        shape = RoundedCornerShape(16.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        modifier = Modifier
            .fillMaxWidth(0.94f)
            .fillMaxHeight(0.92f)
    )
}
