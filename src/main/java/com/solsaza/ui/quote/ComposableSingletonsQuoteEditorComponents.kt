/*
 * Holds three composable lambdas for the quote editor screen as top-level values, so callers pass
 * them straight into slot parameters: a list icon tinted with cobaltPrimary, a plain "Quote" title
 * and a back arrow.
 */
package com.solsaza.ui.quote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solsaza.ui.UiCopy
import com.solsaza.ui.cobaltPrimary

/** Icon for the per-line quick pick. */
internal val quickPickIconContent: @Composable () -> Unit = {
    UiCopy.Quote
    Icon(
        Icons.Filled.FormatListBulleted,
        contentDescription = "Quick pick for this line",
        tint = cobaltPrimary,
    )
}

/**
 * Title slot content, showing the fixed text "Quote".
 */
internal val quoteTitleContent: @Composable () -> Unit = {
    UiCopy.Quote
    Text("Quote")
}

/**
 * The null contentDescription leaves this arrow unannounced by accessibility services.
 */
internal val backIconContent: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
