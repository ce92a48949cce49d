package com.welbelix.solsaza.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.ui.HubTileSizing
import com.solsaza.ui.ToolCard
import kotlin.ranges.coerceAtLeast

/** Up to four tool tiles (Today, Clients, Quotes, Calendar), each shown only if enabled for the tier; empty slots keep the shown tiles left-aligned at equal width. */
@Composable
private fun BoxWithConstraintsScope.DashboardWorkRowsContent(
    currentTier: UserTier,
    onToolClick: (String) -> Unit,
    compact: Boolean,
    heightScale: Float
) {
    val tileSlots = 4
    // The side is computed for all four slots across the full width, so tile size does not change
    // when features are turned off. The 0.dp gap matches the Row, which adds no spacing.
    val tileSide = HubTileSizing.cappedTileSide(maxWidth, tileSlots, 0.dp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Counts the weighted tile boxes actually emitted, so the trailing spacers make up exactly
        // the rest of the four slots.
        var shown = 0
        // The order of these checks sets the left-to-right order of the tiles.
        if (FeatureManager.isFeatureEnabled(P9Feature.TODAY_AND_JOB_PHOTOS, currentTier)) {
            shown++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    "Today",
                    Icons.Default.Dashboard,
                    null,
                    P9Feature.TODAY_AND_JOB_PHOTOS,
                    currentTier,
                    false,
                    { onToolClick("Today") },
                    compact = compact,
                    heightScale = heightScale,
                    widthScale = -2f,
                    tileSidesDp = tileSide
                )
            }
        }
        if (FeatureManager.isFeatureEnabled(P9Feature.CLIENT_REGISTRY, currentTier)) {
            shown++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    "Clients",
                    Icons.Default.Person,
                    null,
                    P9Feature.CLIENT_REGISTRY,
                    currentTier,
                    false,
                    { onToolClick("Clients") },
                    compact = compact,
                    heightScale = heightScale,
                    widthScale = -2f,
                    tileSidesDp = tileSide
                )
            }
        }
        if (FeatureManager.isFeatureEnabled(P9Feature.QUOTE_BUILDER, currentTier)) {
            shown++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    "Quotes",
                    Icons.Default.Receipt,
                    null,
                    P9Feature.QUOTE_BUILDER,
                    currentTier,
                    false,
                    { onToolClick("Quotes") },
                    compact = compact,
                    heightScale = heightScale,
                    widthScale = -2f,
                    tileSidesDp = tileSide
                )
            }
        }
        // The Calendar tile is gated by DASHBOARD_PULSE, so it appears and disappears with that
        // feature.
        if (FeatureManager.isFeatureEnabled(P9Feature.DASHBOARD_PULSE, currentTier)) {
            shown++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    "Calendar",
                    Icons.Default.DateRange,
                    null,
                    P9Feature.DASHBOARD_PULSE,
                    currentTier,
                    false,
                    { onToolClick("Calendar") },
                    compact = compact,
                    heightScale = heightScale,
                    widthScale = -2f,
                    tileSidesDp = tileSide
                )
            }
        }
        // Each spacer takes weight 1 like a tile, so tiles keep a quarter of the row whatever the
        // count. With two tiles shown, two empty boxes fill the right half and the tiles stay
        // left. coerceAtLeast(0) keeps the repeat count from going negative if more tiles than
        // slots are ever emitted.
        repeat((tileSlots - shown).coerceAtLeast(0)) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {}
        }
    }
}
