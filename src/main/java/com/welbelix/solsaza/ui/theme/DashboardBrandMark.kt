package com.welbelix.solsaza.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.welbelix.solsaza.R
import com.solsaza.ui.standardBrandLogoColorFilter

/** Width/height ratio of the logo drawable. */
private const val DASHBOARD_HUB_LOGO_ASPECT_RATIO = 3.167382f

/**
 * Multiply [DASHBOARD_HUB_LOGO_WIDTH_FRACTION] of the reference body width (360 dp) by this scale.
 * Lower to shrink the header graphic; raise to enlarge.
 */
private const val DASHBOARD_HUB_LOGO_DISPLAY_SCALE = 1.8f

/** Fraction of a typical 360 dp body width used as the starting point before [DASHBOARD_HUB_LOGO_DISPLAY_SCALE]. */
private const val DASHBOARD_HUB_LOGO_WIDTH_FRACTION = 0.858f

/**
 * Applied after the display scale: 360 × 0.858 × 1.8 ≈ 556 dp, times 0.81 gives about 450.35 dp.
 */
private const val DASHBOARD_HUB_LOGO_SIZE_ADJUSTMENT = 0.81f

/** Reference full content width used only to derive the centered logo box size. */
private val DASHBOARD_HUB_LOGO_REFERENCE_CONTENT_WIDTH = 360.dp

/** Fixed centered width: reference width × fraction × scale × adjustment. */
private val DASHBOARD_HUB_LOGO_FIXED_WIDTH =
    DASHBOARD_HUB_LOGO_REFERENCE_CONTENT_WIDTH * DASHBOARD_HUB_LOGO_WIDTH_FRACTION *
        DASHBOARD_HUB_LOGO_DISPLAY_SCALE * DASHBOARD_HUB_LOGO_SIZE_ADJUSTMENT

/** Main dashboard header logo, centered at a fixed width. */
@Composable
fun DashboardSolsaZaGraphicLogo(modifier: Modifier = Modifier) {
    // Height follows the drawable's width/height ratio so the Fit scale fills the box without
    // letterboxing: 450.35 / 3.167382 ≈ 142.2 dp. Changing the drawable's proportions requires
    // updating the ratio constant.
    val logoHeight = DASHBOARD_HUB_LOGO_FIXED_WIDTH / DASHBOARD_HUB_LOGO_ASPECT_RATIO
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.n78ops_logo),
            contentDescription = "N78-Ops",
            modifier =
                Modifier
                    .width(DASHBOARD_HUB_LOGO_FIXED_WIDTH)
                    .height(logoHeight),
            contentScale = ContentScale.Fit,
            colorFilter = standardBrandLogoColorFilter(),
        )
    }
}

/**
 * Preview uses the 360 dp reference width on a black background.
 */
@Composable
@Preview(showBackground = true, backgroundColor = 0xFF000000, widthDp = 360, heightDp = 200)
fun PreviewDashboardSolsaZaGraphicLogo() {
    DashboardSolsaZaGraphicLogo()
}
