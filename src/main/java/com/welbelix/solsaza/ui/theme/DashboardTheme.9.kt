package com.welbelix.solsaza.ui.theme

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.textDim
import com.solsaza.ui.UiCopy
import com.solsaza.ui.localEnv
import com.solsaza.ui.theme.AppTextSizes

// Dashboard footer status line: shows the system status and app version inside a
// fade-in and fade-out visibility wrapper; tapping it opens diagnostics when the
// build enables diagnostics surfaces.
@Composable
private fun DashboardFooterStatusLine(
    systemStatus: String,
    compact: Boolean,
    navLiftDp: Dp,
    footerVisible: Boolean,
    onOpenDiagnostics: () -> Unit,
) {
    val textSize = if (compact) AppTextSizes.sm else AppTextSizes.button
    val topPad = if (compact) 4.dp else 12.dp
    // Bottom padding sits above the navigation lift.
    val extraBottom = navLiftDp + (if (compact) 8.dp else 10.dp)
    // Fades in over 140 ms and out over 100 ms; once hidden, the text leaves composition.
    AnimatedVisibility(
        visible = footerVisible,
        enter = fadeIn(animationSpec = tween(140)),
        exit = fadeOut(animationSpec = tween(100))
    ) {
        val allowDiagnostics = localEnv.current.appBuild.enableDiagnosticsSurfaces
        Text(
            UiCopy.Dashboard.footerLine(systemStatus, localEnv.current.appBuild.appVersionDisplayLabel),
            modifier = Modifier.padding(top = topPad, bottom = extraBottom).then(
                if (allowDiagnostics) {
                    // Clickable follows the padding, so only the text area opens diagnostics and
                    // taps in the padding above the navigation lift do nothing.
                    Modifier.clickable { onOpenDiagnostics() }
                } else {
                    // An empty Modifier leaves the chain unchanged, so builds without diagnostics
                    // get no click handling or ripple.
                    Modifier
                }
            ),
            color = textDim.copy(alpha = 0.6f),
            fontSize = textSize,
            fontWeight = FontWeight.Medium
        )
    }
}
