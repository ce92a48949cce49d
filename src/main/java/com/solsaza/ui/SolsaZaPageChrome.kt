/*
 * Supplies the shared frame of app pages: a full-screen background box in the base color, a
 * Material 3 top app bar with optional back and dashboard buttons, and two logo headers. Screens
 * put StandardPageTopBar in a Scaffold's top bar and their content inside ProfessionalBackground.
 * The bar's container uses the same TitaniumBase color, so it blends with the page. None of these
 * functions holds state; every tap goes straight to the caller's callbacks.
 */
package com.solsaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solsaza.ui.screens.DashboardSolsaZaGraphicLogo
import com.solsaza.ui.theme.AppTextSizes

/** Full-size page background in the theme's base color; the content is drawn on top of it. */
@Composable
fun ProfessionalBackground(content: @Composable BoxScope.() -> Unit) {
    // fillMaxSize comes before background, so the color covers the whole available area. The
    // caller's content runs in this Box's scope, so it can place its children with BoxScope
    // modifiers such as align.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TitaniumBase),
        content = content,
    )
}

/**
 * Top bar of a page: back arrow (unless [showBackButton] is false), a home button that returns to
 * the dashboard when [onReturnToDashboard] is given, the [title], and the page's [actions].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StandardPageTopBar(
    title: String,
    onReturnToDashboard: (() -> Unit)? = null,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    showBackButton: Boolean = true,
) {
    // The title is cut to one line with an ellipsis, so a long name never pushes the navigation or
    // action icons off the bar.
    TopAppBar(
        title = {
            Text(
                title,
                fontSize = AppTextSizes.lg,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        navigationIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back and home share one Row, so when both show, home sits to the right of back.
                if (showBackButton) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = UiCopy.Actions.back)
                    }
                }
                // onReturnToDashboard is a parameter, so this null check smart-casts it and it can
                // be passed straight as the non-null click handler.
                if (onReturnToDashboard != null) {
                    IconButton(onClick = onReturnToDashboard) {
                        Icon(Icons.Default.Home, contentDescription = "Dashboard")
                    }
                }
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = TitaniumBase,
            titleContentColor = GraphiteText,
            navigationIconContentColor = CobaltPrimary,
            actionIconContentColor = CobaltPrimary,
        ),
    )
}

/** Dashboard logo header shown at launch; tapping the logo runs [onLogoClick]. */
@Composable
fun HomeLaunchLogoHeader(modifier: Modifier = Modifier, onLogoClick: () -> Unit) {
    // clickable is appended after the caller's modifier, so any padding the caller sets shrinks
    // the tap area rather than enlarging it.
    DashboardSolsaZaGraphicLogo(modifier.clickable(onClick = onLogoClick))
}

/** Centers the page's logo ([logoContent]) across the full width. */
@Composable
fun LogoHeader(logoContent: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        logoContent()
    }
}
