package com.welbelix.solsaza.ui.theme

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solsaza.ui.HomeLaunchLogoHeader
import com.solsaza.ui.SolsaZaHelpIconButton
import kotlin.ranges.coerceAtLeast

/**
 * Dashboard body: on tablets in landscape the sections sit side by side in columns,
 * otherwise they are stacked in one scrolling column. The footer status line follows the sections.
 */
@Composable
private fun SolsaZaDashboardContent(
    innerPadding: PaddingValues,
    wideScreen: Boolean,
    onToolClick: (ToolRoute) -> Unit,
    itemCatalogEntryAvailable: Boolean,
    onItemCatalogUnavailable: () -> Unit,
    onLockedFeaturePreview: (String, ActiveServiceTier) -> Unit,
    currentTier: State<ActiveServiceTier>,
    systemStatus: String,
    bottomNavLiftDp: Dp,
    onOpenDiagnostics: () -> Unit,
    footerVisible: MutableState<Boolean>,
    dashboardScrollState: ScrollState,
    hasManagerLockedPreviewCards: Boolean,
    lockedPreviewsHelpExpanded: MutableState<Boolean>,
) {
    val layoutDir = LocalLayoutDirection.current
    // Top padding is left out on purpose, because the logo header handles the top inset itself.
    // Start and end are resolved for the layout direction, so they swap sides in right-to-left
    // locales.
    val innerPad = Modifier.padding(
        start = innerPadding.calculateStartPadding(layoutDir),
        end = innerPadding.calculateEndPadding(layoutDir),
        bottom = innerPadding.calculateBottomPadding(),
    )
    // The logo header sits just below the status bar, but never closer than 4dp to the top.
    val statusBarTopDp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Pulls the header 8dp up into the status bar inset, with a 4dp minimum: a 24dp inset gives
    // 16dp, and a 10dp inset gives 4dp.
    val headerTopPad = (statusBarTopDp.value - 8f).coerceAtLeast(4f).dp
    val logoHeaderBoxModifier = Modifier
        .padding(top = headerTopPad, bottom = 6.dp)
    if (wideScreen) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            HomeLaunchLogoHeader(logoHeaderBoxModifier) {}
            // The filled weight makes the row take all height between the header and the pinned
            // footer. This layout has no scrolling, so each column must fit that height.
            Row(
                innerPad
                    .weight(1f, true)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // All three columns use weight 1f, so they always share the row width equally.
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    DashboardSection(
                        "Work",
                        compact = true,
                        spacedGrid = true,
                    ) {
                        WideWorkSectionContent(
                            onToolClick, itemCatalogEntryAvailable,
                            onItemCatalogUnavailable,
                            onLockedFeaturePreview,
                            currentTier,
                        )
                    }
                }
                // Reading currentTier.value here recomposes the layout when the tier changes. When
                // Finance is hidden, the remaining two equal-weight columns split the width in
                // halves instead of thirds.
                if (currentTier.value.dashboardFinanceSectionVisible()) {
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        DashboardSection("Finance & insights", compact = true) {
                            WideFinanceSectionContent(
                                onToolClick,
                                onLockedFeaturePreview,
                                currentTier,
                            )
                        }
                    }
                }
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    DashboardSection("System", compact = true) {
                        WideSystemSectionContent(
                            onToolClick, onLockedFeaturePreview,
                            currentTier,
                        )
                    }
                }
            }
            // The footer sits outside the weighted row, so it always stays visible at the bottom
            // in wide mode.
            Column(innerPad.fillMaxWidth()) {
                DashboardFooterStatusLine(
                    systemStatus,
                    compact = true,
                    navLiftDp = bottomNavLiftDp,
                    footerVisible = footerVisible.value,
                    onOpenDiagnostics = onOpenDiagnostics,
                )
                Spacer(Modifier.height(4.dp))
            }
        }
    } else {
        Column(Modifier.fillMaxSize()) {
            HomeLaunchLogoHeader(logoHeaderBoxModifier) {}
            // The weight gives the scroll area a bounded height, so verticalScroll can work while
            // the logo header stays fixed above it.
            Column(
                innerPad
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(dashboardScrollState),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DashboardSection(
                    "Work",
                    weight = 1f,
                    spacedGrid = true,
                    headerAction = if (hasManagerLockedPreviewCards) {
                        {
                            // The help button appears only in the stacked layout, and only when
                            // locked preview cards exist. The wide layout never shows it.
                            SolsaZaHelpIconButton(
                                description = "Help: locked plan previews on dashboard",
                                onClick = { lockedPreviewsHelpExpanded.value = true },
                                iconSize = 18.dp,
                            )
                        }
                    } else {
                        // Null means the Work header shows no action.
                        null
                    },
                ) {
                    WorkSectionContent(
                        onToolClick, itemCatalogEntryAvailable,
                        onItemCatalogUnavailable,
                        onLockedFeaturePreview,
                        fieldWeight = 1f,
                        currentTier = currentTier,
                    )
                }
                // This uses the same tier check as the wide layout, so the Finance section shows
                // or hides the same way in both.
                if (currentTier.value.dashboardFinanceSectionVisible()) {
                    DashboardSection("Finance & insights", weight = 1f) {
                        FinanceSectionContent(
                            onToolClick,
                            onLockedFeaturePreview,
                            fieldWeight = 1f,
                            currentTier = currentTier,
                        )
                    }
                }
                DashboardSection("System", weight = 1f) {
                    SystemSectionContent(onToolClick, onLockedFeaturePreview, fieldWeight = 1f, currentTier)
                }
                Spacer(Modifier.height(20.dp))
                // Here the footer sits inside the scrolling column, so it only shows after
                // scrolling past the sections.
                DashboardFooterStatusLine(
                    systemStatus,
                    compact = false,
                    navLiftDp = bottomNavLiftDp,
                    footerVisible = footerVisible.value,
                    onOpenDiagnostics = onOpenDiagnostics,
                )
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}
