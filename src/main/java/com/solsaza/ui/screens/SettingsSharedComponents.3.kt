package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.graphiteText
import com.solsaza.ui.solsaZaStandardBrandWhite
import com.solsaza.ui.titaniumBase
import com.solsaza.ui.theme.AppTextSizes

// Selectable settings chip: picks its shape, size, colours, border and elevation
// from the selection and compact flags, then draws a surface with a centred label inside.
@Composable
fun SettingsThemeChip(
    label: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    brandWhiteLabel: Boolean = false,
    onClick: () -> Unit
) {
    val chipShape = RoundedCornerShape(if (compact) 6.dp else 8.dp)
    val chipHeight = if (compact) 36.dp else 48.dp
    // Either flag turns the label white, so this order does not matter here. It does matter for
    // the background, where selection is checked first.
    val labelColor = when {
        brandWhiteLabel -> solsaZaStandardBrandWhite
        isSelected -> solsaZaStandardBrandWhite
        else -> graphiteText
    }
    // Only a selected chip gets elevation and a 2dp cobalt border. Unselected chips stay flat with
    // a 1dp cardStroke border.
    Surface(
        onClick = onClick,
        shape = chipShape,
        color = when {
            // Selection outranks brandWhiteLabel, so a selected chip is always solid
            // cobaltPrimary. Only an unselected brand chip gets the 12% cobalt tint.
            isSelected -> cobaltPrimary
            brandWhiteLabel -> cobaltPrimary.copy(alpha = 0.12f)
            else -> titaniumBase
        },
        tonalElevation = if (isSelected) (if (compact) 1.dp else 2.dp) else 0.dp,
        shadowElevation = if (isSelected) (if (compact) 2.dp else 6.dp) else 0.dp,
        border = BorderStroke(
            width = if (isSelected) 2.dp else 1.dp,
            color = if (isSelected) cobaltPrimary else cardStroke
        ),
        modifier = modifier.height(chipHeight)
    ) {
        // There is only horizontal padding because the fixed chip height and centred alignment
        // place the label vertically.
        Box(
            modifier = Modifier.padding(horizontal = if (compact) 8.dp else 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = label,
                color = labelColor,
                fontSize = if (compact) AppTextSizes.chip else AppTextSizes.button,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
