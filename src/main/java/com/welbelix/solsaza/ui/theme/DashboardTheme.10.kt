package com.welbelix.solsaza.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.groupedSurface
import com.welbelix.solsaza.ui.safetyYellow
import com.solsaza.ui.theme.AppTextSizes

// DashboardSection draws a titled, bordered block with a padded column of content inside it.
// The sizes scale with the compact flag and the vertical scale factor.
@Composable
fun DashboardSection(
    title: String,
    compact: Boolean = false,
    verticalDpScale: Float = 1f,
    tightTopSpacing: Boolean = false,
    /** Renders to the right of [title] on the same title row. */
    titleTrailingContent: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val sectionBg = groupedSurface
    val sectionOuterPadding = (if (compact) 2.dp else 8.dp) * verticalDpScale
    val outerTop = if (tightTopSpacing) 0.dp else sectionOuterPadding
    val titleTopPad = (if (compact) 5.dp else 10.dp) * verticalDpScale
    // With tight spacing this is capped at 4dp: non-compact at scale 1 gives 10dp, reduced to 4dp.
    val titleTopEffective =
        if (tightTopSpacing) titleTopPad.coerceAtMost(4.dp) else titleTopPad
    var contentPadTop = (if (compact) 8.dp else 16.dp) * verticalDpScale
    // This is capped at 8dp only in tight mode; smaller scaled values pass through unchanged.
    if (tightTopSpacing) contentPadTop = contentPadTop.coerceAtMost(8.dp)
    val contentPadBottom = (if (compact) 6.dp else 12.dp) * verticalDpScale
    val itemSpacing = (if (compact) 2.dp else 4.dp) * verticalDpScale
    val density = LocalDensity.current
    // One dp plus one physical pixel, since 1/density dp is exactly 1 px; at density 2.0 this is
    // 1.5dp.
    val sectionOutlineWidth = 1.dp + (1f / density.density).dp

    Box(
        modifier = Modifier
            .fillMaxWidth(0.99f)
            .padding(top = outerTop, bottom = sectionOuterPadding),
    ) {
        // Moving the bordered box down by the title's top padding lets the title row straddle its
        // top border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = titleTopEffective)
                .background(sectionBg, RoundedCornerShape(8.dp))
                .border(
                    BorderStroke(sectionOutlineWidth, safetyYellow.copy(alpha = 0.40f)),
                    RoundedCornerShape(8.dp),
                ),
        ) {
            Column(
                modifier = Modifier.padding(
                    start = 8.dp,
                    top = contentPadTop,
                    end = 8.dp,
                    bottom = contentPadBottom,
                ),
                verticalArrangement = Arrangement.spacedBy(itemSpacing),
            ) {
                content()
            }
        }
        // The title row is declared after the bordered box, so it draws on top of it at the
        // top-start corner.
        Row(
            modifier = Modifier
                .padding(start = if (compact) 10.dp else 16.dp)
                .align(Alignment.TopStart),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title background matches the section fill, so it hides the border line where the
            // title crosses it.
            Surface(color = sectionBg) {
                Text(
                    text = " $title ",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = safetyYellow,
                    fontSize = if (compact) AppTextSizes.sm else AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            titleTrailingContent?.invoke()
        }
    }
}
