/*
 * Draws one dashboard tile and decides what a tap on it does. The lock state has two sources: the
 * caller's isLocked flag, and a plan check of requiredFeature against EntitlementsHolder for the
 * given tier. Either source greys the icon and the title and adds the lock row. The tap handler
 * checks isLocked before the plan lock, so a tile locked both ways calls onTrialExpiredLock, not
 * onUpgrade.
 */
package com.solsaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solsaza.core.EntitlementsHolder
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.ui.theme.AppTextSizes

/**
 * Dashboard tool tile, [tileSide] wide (height scaled by [heightScale], lower when [compact]).
 * A tile whose [requiredFeature] is not unlocked for [currentTier] shows a lock and its plan badge,
 * and a tap runs [onUpgrade]; a tile marked [isLocked] runs [onTrialExpiredLock]; otherwise
 * [onClick]. [titleSizeDelta] (sp) is added to the title size.
 */
@Composable
fun ToolCard(
    title: String,
    icon: ImageVector,
    subtitle: String? = null,
    requiredFeature: P9Feature? = null,
    currentTier: UserTier = EntitlementsHolder.get().userTier,
    isLocked: Boolean = false,
    onClick: () -> Unit,
    onUpgrade: () -> Unit = {},
    onTrialExpiredLock: () -> Unit = {},
    compact: Boolean = false,
    heightScale: Float = 1f,
    titleSizeDelta: Float = 0f,
    tileSide: Dp = HubTileSizing.hubTileMaxSide,
) {
    // With no requiredFeature the tile is never plan-locked. The check uses currentTier, which
    // defaults to the tier EntitlementsHolder holds when the tile is composed.
    val planLocked = requiredFeature != null &&
        !EntitlementsHolder.get().isFeatureEnabled(requiredFeature, currentTier)
    val locked = isLocked || planLocked
    // Example: tileSide 100.dp, heightScale 1.2 and compact give 100 × 1.2 × 0.8 = 96.dp. The
    // Surface below then takes away 8.dp for its 4.dp padding on each side, so the visible card is
    // 92.dp wide and 88.dp tall.
    val tileHeight = tileSide * heightScale * (if (compact) 0.8f else 1f)
    Surface(
        modifier = Modifier
            .padding(4.dp)
            .width(tileSide - 8.dp)
            .height(tileHeight - 8.dp)
            .clickable {
                when {
                    isLocked -> onTrialExpiredLock()
                    planLocked -> onUpgrade()
                    else -> onClick()
                }
            },
        shape = RoundedCornerShape(16.dp),
        color = CardElevated,
        border = BorderStroke(1.dp, CardStroke),
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon has no content description, so screen readers skip it and the title text
            // carries the meaning.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(if (compact) 26.dp else 32.dp),
                tint = if (locked) TextDim else CobaltPrimary,
            )
            // The title size is the small text size plus titleSizeDelta, with a floor of 8 sp:
            // with a 12 sp base and a delta of -6, the result of 6 is raised to 8.
            Text(
                title,
                modifier = Modifier.padding(top = 6.dp),
                color = if (locked) TextDim else GraphiteText,
                fontSize = (AppTextSizes.sm.value + titleSizeDelta).coerceAtLeast(8f).sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(subtitle, color = TextDim, fontSize = AppTextSizes.caption, textAlign = TextAlign.Center, maxLines = 1)
            }
            if (locked) {
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Icon(Icons.Default.Lock, contentDescription = "Locked", modifier = Modifier.size(12.dp), tint = SafetyYellow)
                    // The plan badge appears only for plan locks; a tile locked only through
                    // isLocked shows the lock icon alone. The requiredFeature null check repeats
                    // what planLocked already implies, so the compiler can smart-cast it for
                    // planBadge.
                    if (planLocked && requiredFeature != null) {
                        Text(
                            TierPlanPreviewPresentation.planBadge(requiredFeature),
                            color = SafetyYellow,
                            fontSize = AppTextSizes.badge,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
