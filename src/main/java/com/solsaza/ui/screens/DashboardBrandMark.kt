package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Fraction of the reference content width the logo fills. */
internal const val DASHBOARD_HUB_LOGO_WIDTH_FRACTION = 0.858f

/** Scale applied on top of [DASHBOARD_HUB_LOGO_WIDTH_FRACTION]. */
internal const val DASHBOARD_HUB_LOGO_DISPLAY_SCALE = 1.8f

/** Second reduction step (applies after [DASHBOARD_HUB_LOGO_DISPLAY_SCALE]). */
internal const val DASHBOARD_HUB_LOGO_SIZE_ADJUSTMENT = 0.81f

/** Width-to-height ratio of the logo. */
internal const val DASHBOARD_HUB_LOGO_ASPECT_RATIO = 3.167382f

/** Filter quality used when drawing the logo bitmap. */
internal val DASHBOARD_HUB_LOGO_FILTER_QUALITY = FilterQuality.Low

/** Content width the logo size is derived from. */
internal val DASHBOARD_HUB_LOGO_REFERENCE_CONTENT_WIDTH = 360.dp

/** Fixed render width — independent of host window width. */
internal val DASHBOARD_HUB_LOGO_FIXED_WIDTH: Dp =
    DASHBOARD_HUB_LOGO_REFERENCE_CONTENT_WIDTH *
        DASHBOARD_HUB_LOGO_WIDTH_FRACTION *
        DASHBOARD_HUB_LOGO_DISPLAY_SCALE *
        DASHBOARD_HUB_LOGO_SIZE_ADJUSTMENT

/** Lays out [image] at a fixed size, centered across the full available width. */
@Composable
internal fun DashboardHubLogoLayout(
    modifier: Modifier = Modifier,
    image: @Composable (Modifier) -> Unit,
) {
    // 360 × 0.858 × 1.8 × 0.81 ≈ 450.35 dp wide, so height ≈ 450.35 / 3.167382 ≈ 142.18 dp.
    val logoHeight = DASHBOARD_HUB_LOGO_FIXED_WIDTH / DASHBOARD_HUB_LOGO_ASPECT_RATIO
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The image always gets this fixed size, even when the Box is narrower. It is centered
        // across whatever width the caller gives.
        image(
            Modifier
                .width(DASHBOARD_HUB_LOGO_FIXED_WIDTH)
                .height(logoHeight),
        )
    }
}
