/*
 * Holds two fixed composable lambdas for an export warning as static fields: a semibold title in
 * graphiteText and a dimmed body, each emitting a single Text.
 */
package com.solsaza.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * Static title and body content for the unencrypted-export warning dialog.
 */
internal object ComposableSingletonsUnencryptedExportWarningDialogKt {
    @JvmField
    val lambda1278583431: @Composable () -> Unit = {
        Text("Unencrypted export", color = graphiteText, fontWeight = FontWeight.SemiBold)
    }

    /**
     * The body uses textDim with the button font size and the lineSubtitle line height, which
     * keeps it visually below the darker title.
     */
    @JvmField
    val lambda616993958: @Composable () -> Unit = {
        Text(
            "This export will **not** be password-protected. Anyone who gets the file can read it. Continue only if you accept that risk.",
            color = textDim, fontSize = AppTextSizes.button, lineHeight = AppTextSizes.lineSubtitle
        )
    }
}
