package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.safetyYellow
import com.welbelix.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

@Composable
private fun MoneyInOutBarRow(label: String, amount: Double, formatCurrency: (Double) -> String) {
    // SpaceBetween keeps the label at the left edge and the amount at the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = cobaltPrimary,
            fontSize = AppTextSizes.sm,
            fontWeight = FontWeight.Medium,
            lineHeight = AppTextSizes.lineSubtitle,
        )
        Text(
            text = formatCurrency(amount),
            color = safetyYellow,
            fontSize = AppTextSizes.sm,
            fontWeight = FontWeight.SemiBold,
            lineHeight = AppTextSizes.lineSubtitle,
        )
    }
}

@Composable
private fun SectionTitle(text: String, includeTopInset: Boolean = true) {
    Text(
        text = text,
        modifier = if (includeTopInset) {
            Modifier.padding(top = 2.dp)
        } else {
            Modifier
        },
        color = cobaltPrimary,
        fontSize = AppTextSizes.md,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun SectionTitleWithHelp(
    title: String,
    helpContentDescription: String,
    includeTopInset: Boolean = true,
    onHelpClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (includeTopInset) {
                    // This 2dp matches SectionTitle, so titles line up whether or not they have a
                    // help button.
                    Modifier.padding(top = 2.dp)
                } else {
                    Modifier
                },
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = cobaltPrimary,
            fontSize = AppTextSizes.md,
            fontWeight = FontWeight.Bold,
        )
        IconButton(
            onClick = onHelpClick,
            modifier = Modifier.size(32.dp),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.HelpOutline,
                contentDescription = helpContentDescription,
                modifier = Modifier.size(20.dp),
                tint = cobaltPrimary,
            )
        }
    }
}

@Composable
private fun EmptyLine(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 2.dp),
        color = textDim,
        fontSize = AppTextSizes.sm,
        lineHeight = AppTextSizes.lineSubtitle,
    )
}
