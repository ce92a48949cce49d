package com.welbelix.solsaza.ui.pdf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.billing.Quote

@Composable
private fun LineItemDescriptionCell(
    modifier: Modifier = Modifier,
    description: String,
) {
    val raw = description.trim()
    // Blank or whitespace-only text shows the placeholder "Item" in lighter, normal-weight text.
    val title = if (raw.isBlank()) "Item" else raw
    val isPlaceholder = raw.isBlank()
    val nl = title.indexOf('\n')
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the first newline splits the text: the first line becomes the bold title and
        // everything after it, later newlines included, becomes the detail. A newline at index 0
        // can't occur because the text was trimmed.
        if (nl > 0) {
            Text(
                text = title.substring(0, nl).trim(),
                color = DocColors.Slate900,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = title.substring(nl + 1).trim(),
                color = DocColors.Slate600,
                fontSize = 13.sp,
                lineHeight = 16.sp,
            )
        } else {
            Text(
                text = title,
                color = if (isPlaceholder) DocColors.Slate400 else DocColors.Slate900,
                fontSize = 14.sp,
                fontWeight = if (isPlaceholder) FontWeight.Normal else FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun TotalsRow(
    profile: BusinessProfile,
    quote: Quote?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 320.dp),
            horizontalAlignment = Alignment.End,
        ) {
            TotalsStack(profile, quote)
        }
    }
}
