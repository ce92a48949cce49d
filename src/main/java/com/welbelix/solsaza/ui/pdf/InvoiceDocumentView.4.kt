package com.welbelix.solsaza.ui.pdf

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MetaLabeledValue(
    label: String,
    value: String,
    valueBold: Boolean,
) {
    // fillMaxWidth gives Arrangement.End room to push the label and value against the right edge;
    // without it the row wraps its content and the alignment has no effect.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = DocColors.slate500,
            fontSize = 12.sp,
            textAlign = TextAlign.End,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = value,
            color = DocColors.slate900,
            fontSize = 12.sp,
            fontWeight = if (valueBold) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun AmountPaidBox(amountText: String) {
    // Background and border come before padding so both span the whole box and the padding only
    // insets the text. Both use the same shape so the border corners follow the fill.
    Box(
        modifier = Modifier
            .background(DocColors.amountBoxBg, RoundedCornerShape(2.dp))
            .border(1.dp, DocColors.border, RoundedCornerShape(2.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // End alignment right-aligns the label and amount against each other; the box width
        // follows the wider of the two.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            Text(
                text = "Amount paid (USD)",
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
