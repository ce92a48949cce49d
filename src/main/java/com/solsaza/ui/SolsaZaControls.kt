/*
 * Provides small shared pieces for the app's screens: a trash-can icon button, the form checkbox
 * colors, and a tappable event card that shows a formatted date over a title. Colors come from app
 * theme constants and text sizes from AppTextSizes.
 */
package com.solsaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate

import com.solsaza.core.OpsDates
import com.solsaza.ui.theme.AppTextSizes

/** Trash-can icon button, red by default. */
@Composable
fun DeleteIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = SafetyRedColor,
    iconSize: Dp = 24.dp,
    contentDescription: String? = UiCopy.Actions.delete,
) {
    // The modifier goes to the button, which sets the touch target; iconSize only scales the icon
    // drawn inside it.
    IconButton(onClick = onClick, modifier = modifier) {
        // Passing null for contentDescription leaves the icon without a spoken label.
        Icon(
            Icons.Default.Delete,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = tint,
        )
    }
}

/** Checkbox colors of the app's forms: cobalt when checked, muted outline otherwise. */
@Composable
fun SolsaZaFormCheckboxColors(): CheckboxColors =
    CheckboxDefaults.colors(
        checkedColor = CobaltPrimary,
        uncheckedColor = TextDim,
        checkmarkColor = SolsaZaStandardBrandWhite,
        disabledCheckedColor = TextDisabled,
        disabledUncheckedColor = TextDisabled,
    )

/** One upcoming event in a list: its date above its title; tapping opens it. */
@Composable
fun EventCard(date: LocalDate, title: String, onClick: () -> Unit) {
    // The whole card is the tap target.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = CardElevated,
        border = BorderStroke(1.dp, CardStroke),
    ) {
        // Padding sits inside the border: 12dp horizontally and 10dp vertically.
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            // OpsDates.longWeekdayDateTitle formats the date, which is drawn in the accent color
            // above the title.
            Text(
                OpsDates.longWeekdayDateTitle(date),
                color = CobaltPrimary,
                fontSize = AppTextSizes.sm,
                fontWeight = FontWeight.SemiBold,
            )
            // The title uses the primary text color at button size.
            Text(title, color = GraphiteText, fontSize = AppTextSizes.button)
        }
    }
}
