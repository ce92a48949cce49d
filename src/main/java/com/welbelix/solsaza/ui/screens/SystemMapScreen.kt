/*
 * Draws a scrollable diagram of the app's screens as labelled boxes joined by dashed vertical
 * lines, hiding some boxes depending on the viewer's tier. SystemMapScreen asks FeatureManager
 * which features the tier has and then lays out rows of MapNode boxes and ConnectorLine dashes
 * inside a Scaffold. The Scaffold's top bar passes the back and dashboard callbacks straight
 * through. MapNode and ConnectorLine hold no state and take their whole appearance from their
 * arguments. The preview renders the screen for the BASIC tier with empty callbacks.
 */
package com.welbelix.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.electricCyan
import com.welbelix.solsaza.ui.safetyYellow
import com.welbelix.solsaza.ui.textDim
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.TierScopedContent
import com.solsaza.core.UserTier
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun SystemMapScreen(
    viewerTier: UserTier,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit
) {
    // Keyed on viewerTier, so the title lookup reruns only when the tier changes, while the
    // FeatureManager checks below are not remembered and run again on every recomposition.
    val mapTitle = remember(viewerTier) {
        TierScopedContent.forTier(viewerTier).appMapHierarchyTitle
    }
    // Each flag gates one node: Item Catalog follows ITEM_CATALOG, Expenses follows
    // DETAILED_REPORTING and Business status follows ADVANCED_ANALYTICS.
    val showItemCatalog = FeatureManager.isFeatureEnabled(P9Feature.ITEM_CATALOG, viewerTier)
    val showExpenses = FeatureManager.isFeatureEnabled(P9Feature.DETAILED_REPORTING, viewerTier)
    val showStatus = FeatureManager.isFeatureEnabled(P9Feature.ADVANCED_ANALYTICS, viewerTier)
    // True when at least one of the three finance nodes is visible; when all are hidden, the row
    // and its leading 24dp spacer are skipped together so no empty gap appears.
    val financeRowVisible = showItemCatalog || showExpenses || showStatus
    // Accountant Data is gated by TAX_CALCULATION and the Insights node by PREMIUM_REPORTS.
    val showVault = FeatureManager.isFeatureEnabled(P9Feature.TAX_CALCULATION, viewerTier)
    val showReportsNode = FeatureManager.isFeatureEnabled(P9Feature.PREMIUM_REPORTS, viewerTier)

    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = "App map",
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack
            )
        }
    ) { padding ->
        ProfessionalBackground {
            // The Scaffold padding comes before verticalScroll so the scrolled area stays clear of
            // the top bar, while the 16dp padding after it sits inside the scrolled content and
            // moves with it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = mapTitle,
                    fontSize = AppTextSizes.button,
                    color = safetyYellow,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 24.dp)
                )

                // ROOT
                MapNode(label = "Dashboard", color = cobaltPrimary, isRoot = true)

                // A single default 30dp line under the root; it is centred by the Column's
                // alignment and does not branch to the individual columns of the row below.
                ConnectorLine()

                // Top-level sections
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Branch columns stack a parent node above compact child nodes, joined by
                    // shorter 20dp connectors.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        MapNode(label = "Clients", color = electricCyan)
                        ConnectorLine(height = 20.dp)
                        MapNode(label = "Add / edit", color = textDim, compact = true)
                        ConnectorLine(height = 20.dp)
                        MapNode(label = "Quotes", color = safetyYellow, compact = true)
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        MapNode(label = "Quotes", color = electricCyan)
                        ConnectorLine(height = 20.dp)
                        MapNode(label = "Editor", color = safetyYellow, compact = true)
                    }
                }

                if (financeRowVisible) {
                    Spacer(modifier = Modifier.height(24.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each enabled node gets its own Column, and SpaceEvenly leaves equal
                        // space before, between and after however many are present, so with one
                        // node enabled it sits centred.
                        if (showItemCatalog) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                MapNode(label = "Item Catalog", color = electricCyan)
                            }
                        }
                        if (showExpenses) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                MapNode(label = "Expenses", color = electricCyan)
                            }
                        }
                        if (showStatus) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                MapNode(label = "Business status", color = electricCyan)
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Settings is always shown; when the vault flag is on, Accountant Data appears to
                // its left and both are spread evenly.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    if (showVault) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            MapNode(label = "Accountant Data", color = safetyYellow)
                        }
                    }

                    // Settings and its children
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        MapNode(label = "Settings", color = electricCyan)
                        ConnectorLine(height = 20.dp)
                        // The two children sit side by side, 4dp apart plus each node's own 2dp
                        // outer padding, so the visible gap between their borders is 8dp.
                        Row(horizontalArrangement = Arrangement.Start) {
                            MapNode(label = "Data", color = textDim, compact = true)
                            Spacer(modifier = Modifier.width(4.dp))
                            MapNode(label = "Help & feedback", color = textDim, compact = true)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(32.dp))
                Text(
                    "Technical details",
                    fontSize = AppTextSizes.button,
                    color = textDim
                )
                Spacer(modifier = Modifier.height(16.dp))

                // Auxiliary reference
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    MapNode(label = "Troubleshooting", color = textDim, compact = true)
                    // The spacer sits inside the condition so that hiding Insights leaves one 12dp
                    // gap between Troubleshooting and Setup rather than two.
                    if (showReportsNode) {
                        Spacer(modifier = Modifier.width(12.dp))
                        MapNode(label = "Insights", color = textDim, compact = true)
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    MapNode(label = "Setup", color = textDim, compact = true)
                }

                // Extra bottom space so the last row can scroll clear of the screen edge.
                Spacer(modifier = Modifier.height(48.dp))
            }
        }
    }
}

/**
 * Root nodes are filled with their colour and show the label in the scheme's matching content
 * colour, while other nodes use the elevated card colour with a half-transparent border and the
 * label in the full colour. Compact nodes get a 4dp corner radius and 8 by 4dp label padding
 * instead of 8dp and 16 by 10dp.
 */
@Composable
fun MapNode(
    label: String,
    color: Color,
    isRoot: Boolean = false,
    compact: Boolean = false
) {
    val cornerRadius: Dp = if (compact) 4.dp else 8.dp
    Surface(
        color = if (isRoot) color else cardElevated,
        shape = RoundedCornerShape(cornerRadius),
        border = BorderStroke(
            width = 1.dp,
            color = if (isRoot) color else color.copy(alpha = 0.5f)
        ),
        modifier = Modifier.padding(2.dp)
    ) {
        // If the root colour is not one of the theme scheme's colours, ColorScheme.contentColorFor
        // returns Color.Unspecified and Text falls back to its default text colour.
        Text(
            text = label,
            fontSize = AppTextSizes.button,
            color = if (isRoot) MaterialTheme.colorScheme.contentColorFor(color) else color,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = if (compact) 8.dp else 16.dp, vertical = if (compact) 4.dp else 10.dp)
        )
    }
}

/**
 * Draws a dashed vertical line down the middle of a 2dp-wide canvas of the given height. Callers
 * rely on the parent Column's centring to place it under the node above.
 */
@Composable
fun ConnectorLine(height: Dp = 30.dp) {
    val lineColor = cardStroke
    Canvas(modifier = Modifier.height(height).width(2.dp)) {
        // strokeWidth and the dash lengths are in pixels, not dp, so the line gets thinner and the
        // dashes shorter on denser screens. For example, a 30dp line at density 3 is 90px tall,
        // which gives four full 10px-on, 10px-off dash cycles and one extra 10px dash.
        drawLine(
            color = lineColor,
            start = Offset(size.width / 2, 0f),
            end = Offset(size.width / 2, size.height),
            strokeWidth = 2f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))
        )
    }
}

@Preview
@Composable
fun SystemMapPreview() {
    // Which optional nodes appear in this preview depends on what FeatureManager enables for the
    // BASIC tier.
    SystemMapScreen(
        viewerTier = UserTier.BASIC,
        onBack = {},
        onReturnToDashboard = {}
    )
}
