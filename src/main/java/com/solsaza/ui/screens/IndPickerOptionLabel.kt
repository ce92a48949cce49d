package com.solsaza.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.solsaza.ui.CobaltPrimary
import com.solsaza.ui.GraphiteText
import com.solsaza.ui.theme.AppTextSizes

/** Option text in a picker menu; the [selected] option is shown in cobalt and bold. */
@Composable
fun IndPickerOptionLabel(text: String, selected: Boolean) {
    Text(
        text,
        color = if (selected) CobaltPrimary else GraphiteText,
        fontSize = AppTextSizes.inputValue,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}
