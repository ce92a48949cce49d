package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.theme.AppTextSizes

// Shows a trailing "%" after any non-empty text field value.
val PercentSuffixOutputTransformation = OutputTransformation {
    // Only the displayed text gains the suffix; the field state keeps the bare digits, so "12"
    // shows as "12%" while the stored value stays "12". An empty value gets no suffix and stays
    // blank.
    if (length > 0) append("%")
}

// Section title with a help icon; the icon tint falls back to the title color.
@Composable
fun RegionalSectionTitleRow(
    title: String,
    helpIconDescription: String,
    onHelpClick: () -> Unit,
    titleColor: Color? = null,
    helpIconTint: Color? = null
) {
    // Full width with SpaceBetween pins the title to the start and the help icon to the end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = titleColor ?: cobaltPrimary, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold)
        // Unless helpIconTint is set, the icon always matches the title color.
        SolsaZaHelpIconButton(
            helpIconDescription,
            onHelpClick,
            tint = helpIconTint ?: titleColor ?: cobaltPrimary
        )
    }
}
