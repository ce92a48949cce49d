/*
 * Draws a fixed Compose diagram of quote statuses: a title, two rows of four status boxes joined
 * by arrows, a row of two exit states, and a color legend. QuoteLifecyclePreview sets out the
 * layout and calls StatusNode for each box and FlowArrow between boxes. Nothing here holds state
 * or reads data, so every label and color is set in the calls.
 */
package com.solsaza.ui.screens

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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsaza.ui.theme.AppTextSizes

// QuoteLifecyclePreview — shows the quote states and their transitions.
@Composable
fun QuoteLifecyclePreview() {
    // Each row below has a fixed width: 4 nodes at 100dp plus 3 arrows at 36dp each gives 508dp,
    // before this Column's 24dp padding on each side.
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("N78-Ops Quote Lifecycle", color = Color(0xFF333333), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(bottom = 24.dp))

        // Row 1: Draft -> Locked -> Sent -> Approved
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            StatusNode("DRAFT", Color(0xFF6B7280))
            FlowArrow()
            StatusNode("LOCKED", Color(0xFF0284C7))
            FlowArrow()
            StatusNode("SENT", Color(0xFFF97316))
            FlowArrow()
            StatusNode("APPROVED", Color(0xFFF59E0B))
        }

        // No arrow links APPROVED to SCHEDULED, so only the vertical order shows that the second
        // row follows the first.
        Spacer(Modifier.height(32.dp))

        // Row 2: Scheduled -> Completed -> Invoice sent -> Paid
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            StatusNode("SCHEDULED", Color(0xFF2563EB))
            FlowArrow()
            StatusNode("COMPLETED", Color(0xFF0891B2))
            FlowArrow()
            StatusNode("INV. SENT", Color(0xFF14B8A6))
            FlowArrow()
            // This is the only call that passes isFinal, so PAID is the only node that gets the
            // check icon.
            StatusNode("PAID", Color(0xFF059669), isFinal = true)
        }

        Spacer(Modifier.height(40.dp))
        Text("Exit States", color = Color.Gray, fontSize = AppTextSizes.sm, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))

        // These nodes are spaced by the arrangement rather than by FlowArrow, so nothing shows
        // which states lead to them.
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            StatusNode("EXPIRED", Color(0xFFEF4444))
            StatusNode("DECLINED", Color(0xFF78716C))
        }

        Spacer(Modifier.height(24.dp))
        // The legend is plain text, so it must be edited by hand whenever a node color above
        // changes.
        Text("Status colors: draft (gray) → locked (sky) → sent (orange) → … → paid (emerald)", fontSize = AppTextSizes.button, color = Color(0xFF757575), fontWeight = FontWeight.Bold)
    }
}

@Composable
fun StatusNode(label: String, color: Color, isFinal: Boolean = false) {
    // The Column is as wide as the box, so the optional icon centers under it.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(100.dp)) {
        // Fill and border use the same color and the same 8dp shape, so the 10% alpha fill follows
        // the rounded border.
        Box(
            modifier = Modifier
                .size(100.dp, 50.dp)
                .background(color.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                .border(2.dp, color, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(label, color = color, fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold)
        }
        if (isFinal) {
            // Because size comes before padding, the 4dp top padding sits inside the 16dp square,
            // leaving a 16 by 12 dp area for the glyph.
            Icon(Icons.Default.CheckCircle, null, Modifier.size(16.dp).padding(top = 4.dp), color)
        }
    }
}

@Composable
fun FlowArrow() {
    // Because padding comes before size, the arrow takes 36dp across (8 + 20 + 8). The
    // auto-mirrored icon flips in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.padding(horizontal = 8.dp).size(20.dp), Color.Gray)
}
