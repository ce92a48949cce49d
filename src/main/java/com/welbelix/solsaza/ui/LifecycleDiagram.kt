/*
 * Draws a static Compose diagram of quote statuses, shown only through a preview. StatusNode draws
 * one status as a tinted, bordered label box, with a check icon when it is marked final. FlowArrow
 * is the gray connector placed between nodes. QuoteLifecyclePreview lays out two rows of four
 * nodes joined by arrows, then a separate row of exit states and a color legend. No state is
 * shared, so the order on screen comes only from the order of calls inside each row.
 */
package com.welbelix.solsaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsaza.ui.theme.AppTextSizes

/**
 * The column is fixed at 100dp wide, so every node takes the same width whatever its label length.
 * This keeps the nodes lined up across rows.
 */
@Composable
fun StatusNode(label: String, color: Color, isFinal: Boolean = false) {
    Column(
        modifier = Modifier.width(100.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fill uses the node color at 10% alpha, and the 2dp border uses the same color at
        // full strength. Both use the same 8dp rounded shape, so the fill follows the border's
        // corners.
        Box(
            modifier = Modifier
                .size(width = 100.dp, height = 50.dp)
                .background(color.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                .border(2.dp, color, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = label,
                color = color,
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.Bold
            )
        }
        // Only a node built with isFinal true gets the icon, which makes that column taller than
        // the other nodes.
        if (isFinal) {
            // The padding is applied after size, so it sits inside the 16dp box. The glyph is
            // drawn in the remaining 12dp below a 4dp gap.
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(16.dp).padding(top = 4.dp),
                tint = color
            )
        }
    }
}

/**
 * The AutoMirrored icon flips in right-to-left layouts. Padding comes before size, so each arrow
 * takes 8 + 20 + 8 = 36dp of width.
 */
@Composable
fun FlowArrow() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
        contentDescription = null,
        modifier = Modifier.padding(horizontal = 8.dp).size(20.dp),
        tint = Color.Gray
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFF8FAFC)
@Composable
fun QuoteLifecyclePreview() {
    Column(
        modifier = Modifier
            .padding(24.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "N78-Ops Quote Lifecycle",
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            color = Color(0xFF333333),
            modifier = Modifier.padding(bottom = 24.dp)
        )

        // First Row of Statuses
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Each row of four nodes and three arrows is 4 × 100 + 3 × 36 = 508dp wide, before the
            // column's 24dp padding on each side.
            StatusNode("DRAFT", Color(0xFF6B7280))
            FlowArrow()
            StatusNode("LOCKED", Color(0xFF0284C7))
            FlowArrow()
            StatusNode("SENT", Color(0xFFF97316))
            FlowArrow()
            StatusNode("APPROVED", Color(0xFFF59E0B))
        }

        Spacer(modifier = Modifier.height(32.dp))

        // Second Row of Statuses
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            StatusNode("SCHEDULED", Color(0xFF2563EB))
            FlowArrow()
            StatusNode("COMPLETED", Color(0xFF0891B2))
            FlowArrow()
            StatusNode("INV. SENT", Color(0xFF14B8A6))
            FlowArrow()
            StatusNode("PAID", Color(0xFF059669), isFinal = true)
        }

        Spacer(modifier = Modifier.height(40.dp))
        Text("Exit States", fontSize = AppTextSizes.sm, fontWeight = FontWeight.Bold, color = Color.Gray, modifier = Modifier.padding(bottom = 12.dp))
        
        // The exit states sit 24dp apart with no arrows, so neither one is linked to a particular
        // step. The row is 100 + 24 + 100 = 224dp wide.
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            StatusNode("EXPIRED", Color(0xFFEF4444))
            StatusNode("DECLINED", Color(0xFF78716C))
        }
        
        Spacer(modifier = Modifier.height(24.dp))
        // The legend names only some of the node colors and uses an ellipsis for the rest.
        Text(
            text = "Status colors: draft (gray) → locked (sky) → sent (orange) → … → paid (emerald)",
            fontSize = AppTextSizes.button,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF757575)
        )
    }
}
