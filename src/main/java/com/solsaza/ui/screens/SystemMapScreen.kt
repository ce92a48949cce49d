/*
 * Draws a fixed, top-down diagram of the app's screens as labelled boxes joined by dashed vertical
 * lines, with some boxes shown only when a feature is enabled for the viewer's tier.
 * SystemMapScreen reads the tier once per composition to decide which optional boxes and rows
 * appear, then lays the diagram out in a scrolling column of rows. MapNode draws each box, and
 * ConnectorLine draws the dashed joins between a box and the ones under it. Nothing is interactive
 * apart from the top bar's back and dashboard callbacks.
 */
package com.solsaza.ui.screens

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
import androidx.compose.ui.unit.dp
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.TierScopedContent
import com.solsaza.core.UserTier
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.electricCyan
import com.solsaza.ui.safetyYellow
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun SystemMapScreen(
    viewerTier: UserTier,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit
) {
    // The title is recomputed only when viewerTier changes; on other recompositions the cached
    // string is reused.
    val mapTitle = remember(viewerTier) {
        TierScopedContent.forTier(viewerTier).appMapHierarchyTitle
    }
    // Unlike the title, these feature checks are not remembered, so they run again on every
    // recomposition.
    val showCatalog = FeatureManager.isFeatureEnabled(P9Feature.ITEM_CATALOG, viewerTier)
    val showExpenses = FeatureManager.isFeatureEnabled(P9Feature.DETAILED_REPORTING, viewerTier)
    val showHealth = FeatureManager.isFeatureEnabled(P9Feature.ADVANCED_ANALYTICS, viewerTier)
    // Used to drop the whole finance row and the spacer above it when none of its three boxes
    // would show, so no empty row or extra 24dp gap is left behind.
    val hasFinanceRow = showCatalog || showExpenses || showHealth
    val showVault = FeatureManager.isFeatureEnabled(P9Feature.TAX_CALCULATION, viewerTier)
    val showInsightsNode = FeatureManager.isFeatureEnabled(P9Feature.PREMIUM_REPORTS, viewerTier)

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
            // Scaffold padding goes on before verticalScroll so the top bar inset stays fixed,
            // while the 16dp after it pads the scrolling content itself.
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

                // Level 1: Dashboard (Root)
                MapNode("Dashboard", cobaltPrimary, isRoot = true)

                // This single connector sits above the whole level-2 row, not above each of its
                // columns.
                ConnectorLine()

                // Level 2: clients (left), quotes (right)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each column stacks a box over its compact sub-boxes with shorter 20dp
                    // connectors.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        MapNode("Clients", electricCyan)
                        ConnectorLine(height = 20.dp)
                        MapNode("Add / edit", textDim, compact = true) // Sub-point
                        ConnectorLine(height = 20.dp)
                        MapNode("Quotes", safetyYellow, compact = true)
                    }

                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        MapNode("Quotes", electricCyan)
                        ConnectorLine(height = 20.dp)
                        MapNode("Editor", safetyYellow, compact = true)
                    }
                }

                if (hasFinanceRow) {
                    Spacer(modifier = Modifier.height(24.dp))

                    // SpaceEvenly shares the width among only the columns that pass their checks;
                    // with only showCatalog true, the single Item Catalog column ends up centred.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        if (showCatalog) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                MapNode("Item Catalog", electricCyan)
                            }
                        }
                        if (showExpenses) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                MapNode("Expenses", electricCyan)
                            }
                        }
                        if (showHealth) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                MapNode("Business status", electricCyan)
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // This row is always drawn because Settings is unconditional; when showVault is
                // false, Settings is the row's only column and is centred.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    if (showVault) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            MapNode("Accountant Data", safetyYellow)
                        }
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        MapNode("Settings", electricCyan)
                        ConnectorLine(height = 20.dp)
                        // Data and Help & feedback sit side by side under one connector, with a
                        // 4dp gap between them.
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                            MapNode("Data", textDim, compact = true)
                            Spacer(modifier = Modifier.width(4.dp))
                            MapNode("Help & feedback", textDim, compact = true)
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

                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    MapNode("Troubleshooting", textDim, compact = true)
                    // The leading spacer sits inside the check so the gaps stay 12dp whether two
                    // or three boxes are shown.
                    if (showInsightsNode) {
                        Spacer(modifier = Modifier.width(12.dp))
                        MapNode("Insights", textDim, compact = true)
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    MapNode("Setup", textDim, compact = true)
                }

                Spacer(modifier = Modifier.height(48.dp))
            }
        }
    }
}

/**
 * Draws one labelled box. A root box is filled with the given color and its text uses the theme's
 * matching content color. Any other box uses the cardElevated fill, a half-transparent border in
 * the given color and text in that color. Compact boxes get 4dp corners and 8dp by 4dp text
 * padding instead of 8dp corners and 16dp by 10dp padding.
 */
@Composable
fun MapNode(
    label: String,
    color: Color,
    isRoot: Boolean = false,
    compact: Boolean = false
) {
    Surface(
        modifier = Modifier.padding(2.dp),
        shape = RoundedCornerShape(if (compact) 4.dp else 8.dp),
        color = if (isRoot) color else cardElevated,
        border = BorderStroke(1.dp, if (isRoot) color else color.copy(alpha = 0.5f))
    ) {
        // ColorScheme.contentColorFor returns a matching on-color only when the fill is one of the
        // scheme's colors. Otherwise it is unspecified, and Text falls back to the content color
        // it inherits.
        Text(
            text = label,
            modifier = Modifier.padding(
                horizontal = if (compact) 8.dp else 16.dp,
                vertical = if (compact) 4.dp else 10.dp
            ),
            color = if (isRoot) MaterialTheme.colorScheme.contentColorFor(color) else color,
            fontWeight = FontWeight.SemiBold,
            fontSize = AppTextSizes.button
        )
    }
}

/**
 * Draws a dashed vertical line of the given height that is 30dp by default, used to join a box to
 * the boxes below it.
 */
@Composable
fun ConnectorLine(height: androidx.compose.ui.unit.Dp = 30.dp) {
    // The color is read in composable scope and captured by the draw lambda below.
    val color = cardStroke
    // The canvas is 2dp wide, and the line runs down its horizontal centre from the top edge to
    // the bottom edge.
    Canvas(
        modifier = Modifier
            .height(height)
            .width(2.dp),
        onDraw = {
            drawLine(
                color = color,
                start = Offset(size.width / 2, 0f),
                end = Offset(size.width / 2, size.height),
                strokeWidth = 2f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
            )
        }
    )
}
