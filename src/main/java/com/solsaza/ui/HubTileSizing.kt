package com.solsaza.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Tile side = min(width split by slots, [hubTileMaxSide]).
 */
object HubTileSizing {
    val hubTileMaxSide: Dp = 164.dp

    /**
     * @param containerWidth Available width.
     * @param slots Columns for that hub row.
     * @param spacedBy Horizontal gap between tiles.
     */
    fun cappedTileSide(
        containerWidth: Dp,
        slots: Int,
        spacedBy: Dp = 0.dp,
    ): Dp {
        // Zero or negative slots would divide by zero below, so the cap is returned instead.
        if (slots <= 0) return hubTileMaxSide
        val gutters = spacedBy * (slots - 1).coerceAtLeast(0)
        val perTile = (containerWidth - gutters) / slots
        // For example, 360dp across 3 slots with an 8dp gap gives (360 − 16) / 3 ≈ 114.7dp. 400dp
        // across 2 slots gives 200dp, which is capped to 164dp.
        return perTile.coerceAtMost(hubTileMaxSide)
    }
}
