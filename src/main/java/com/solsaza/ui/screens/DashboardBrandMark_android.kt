/*
 * Android rendering of the dashboard logo: it finds a drawable by name at runtime and draws it
 * inside the shared layout, whose modifier sets the fixed width and height.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource

/**
 * Dashboard brand logo, drawn at the fixed size set by [DashboardHubLogoLayout].
 */
@Composable
fun DashboardSolsaZaGraphicLogo(modifier: Modifier = Modifier) {
    DashboardHubLogoLayout(modifier = modifier) { imageModifier ->
        val ctx = LocalContext.current
        // getIdentifier searches for the resource by name, so remember keyed on the context skips
        // that lookup on later recompositions.
        val resId =
            remember(ctx) { ctx.resources.getIdentifier("solsaza_dashboard_logo", "drawable", ctx.packageName) }
        // getIdentifier returns 0 when no drawable has that name, so the image is skipped instead
        // of loading an invalid id.
        if (resId != 0) {
            Image(
                bitmap = ImageBitmap.imageResource(id = resId),
                contentDescription = "Dashboard logo",
                contentScale = ContentScale.Fit,
                filterQuality = DASHBOARD_HUB_LOGO_FILTER_QUALITY,
                modifier = imageModifier,
            )
        }
    }
}
