package com.welbelix.solsaza.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.ui.HubTileSizing
import com.solsaza.ui.ToolCard

/**
 * One row of four equal-weight slots: Settings, then Help and Accountant Data behind their flags,
 * then a blank.
 */
@Composable
internal fun BoxWithConstraintsScope.DashboardSystemRowsContent(
    currentTier: UserTier,
    onToolClick: (String) -> Unit,
    compact: Boolean,
    heightScale: Float,
    helpOn: Boolean,
    accountantDataOn: Boolean,
    onUpgradeFeature: (String, P9Feature?) -> Unit
) {
    // Tile side sized for four columns across the available width.
    val hubSide = HubTileSizing.cappedTileSide(maxWidth, 4, 0.dp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // Settings sets no requiredFeature. onToolClick receives the title string as its key,
            // so the caller must match these exact strings.
            ToolCard(
                title = "Settings",
                icon = Icons.Filled.Settings,
                currentTier = currentTier,
                onClick = { onToolClick("Settings") },
                compact = compact,
                heightScale = heightScale,
                titleSizeDelta = -2f,
                tileSide = hubSide,
            )
        }
        // The Box stays even when helpOn is false, so the slot stays empty and later tiles don't
        // shift left.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            if (helpOn) {
                // All tiles share hubSide and titleSizeDelta -2f, so every column is drawn at the
                // same size.
                ToolCard(
                    title = "Help",
                    icon = Icons.AutoMirrored.Filled.Help,
                    requiredFeature = P9Feature.HELP_CENTER,
                    currentTier = currentTier,
                    onClick = { onToolClick("Help") },
                    compact = compact,
                    heightScale = heightScale,
                    titleSizeDelta = -2f,
                    tileSide = hubSide,
                )
            }
        }
        // The Box stays when accountantDataOn is false, keeping the column in place.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            if (accountantDataOn) {
                // Only this tile passes onUnavailableFeature, which hands the title and
                // TAX_CALCULATION to onUpgradeFeature.
                ToolCard(
                    title = "Accountant Data",
                    icon = Icons.Filled.AccountBalance,
                    requiredFeature = P9Feature.TAX_CALCULATION,
                    currentTier = currentTier,
                    onClick = { onToolClick("Accountant Data") },
                    onUnavailableFeature = { onUpgradeFeature("Accountant Data", P9Feature.TAX_CALCULATION) },
                    compact = compact,
                    heightScale = heightScale,
                    titleSizeDelta = -2f,
                    tileSide = hubSide,
                )
            }
        }
        // Empty slot keeps the row at four equal columns.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        }
    }
}
