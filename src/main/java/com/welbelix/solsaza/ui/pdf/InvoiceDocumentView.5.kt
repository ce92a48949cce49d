package com.welbelix.solsaza.ui.pdf

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the bordered box holding the amount-due label and the amount text.
@Composable
private fun AmountDueBox(amountText: String) {
    // Background and border use the same 2.dp corner shape so the fill matches the outline.
    // Padding comes last, so the 16/10 dp spacing sits inside both.
    Box(
        modifier = Modifier
            .background(color = DocColors.amountBoxBg, shape = RoundedCornerShape(2.dp))
            .border(
                width = 1.dp,
                color = DocColors.border,
                shape = RoundedCornerShape(2.dp),
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // End alignment right-aligns the label and the amount against each other. The column is as
        // wide as its widest child, usually the 22.sp amount.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = "Amount due (USD)",
                color = DocColors.slate500,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = amountText,
                color = DocColors.slate900,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
