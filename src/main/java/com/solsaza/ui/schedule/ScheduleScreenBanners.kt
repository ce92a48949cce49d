package com.solsaza.ui.schedule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.theme.AppTextSizes

/** Button label for hiding the job durations. */
@Composable
fun RowScope.hideJobDurationsLabel() {
    // Wraps to at most two centered lines; further text is clipped, since no overflow setting is
    // given.
    Text(
        text = "Hide job durations",
        color = cobaltPrimary,
        fontSize = AppTextSizes.sm,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        maxLines = 2,
    )
}
