/*
 * Draws a calendar month header with a month-and-year label, an optional center slot and
 * previous/next arrow buttons. The caller owns the shown date: the header only reads viewDate and
 * reports arrow taps through the two callbacks. The compact flag shrinks the label text, the row
 * height cap and the arrow buttons together.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.graphiteText
import com.solsaza.ui.theme.AppTextSizes
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * The label shows the full month name in Locale.getDefault(), then a space and the year from
 * viewDate.
 */
@Composable
fun CalendarHeader(
    viewDate: LocalDate,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    compact: Boolean = false,
    centerContent: (@Composable () -> Unit)? = null
) {
    // Compact mode uses the button text size instead of lg, matching the lower 44dp height cap
    // below.
    val monthLabelSize = if (compact) AppTextSizes.button else AppTextSizes.lg
    // Used only as the label's end padding, so the label stays 4dp clear of the center slot or
    // spacer.
    val hPadding = 4.dp // tight space
    // Applied only in compact mode, making each arrow button 36 by 36dp; otherwise IconButton
    // keeps its own default size.
    val navIconSize = 36.dp

    // Height is capped rather than fixed
    val headerRowModifier = Modifier
        .fillMaxWidth()
        .heightIn(max = if (compact) 44.dp else 56.dp)

    // Children run left to right as label, weighted filler, then the arrow group, so the arrows
    // always sit at the end edge.
    Row(
        modifier = headerRowModifier,
        // Month label start-aligned, arrows at the end
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // MONTH LABEL
        Text(
            text = "${viewDate.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${viewDate.year}",
            modifier = Modifier.padding(end = hPadding),
            color = graphiteText,
            fontSize = monthLabelSize,
            fontWeight = FontWeight.SemiBold
        )

        // SPACER / CENTER
        if (centerContent != null) {
            // Weight 1f gives this box only the width left over after the label and arrows, so
            // content is centered in that gap, not in the whole row.
            Box(
                modifier = Modifier.weight(1f), // Take up all remaining space
                contentAlignment = Alignment.Center
            ) {
                centerContent.invoke()
            }
        } else {
            // With no center content, the weighted spacer still pushes the arrows to the end.
            Spacer(Modifier.weight(1f))
        }

        // NAV BUTTONS (Right)
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A tap only invokes the callback, so the shown month changes only once the caller
            // passes a new viewDate.
            IconButton(
                onClick = onPreviousMonth,
                modifier = if (compact) Modifier.height(navIconSize).width(navIconSize) else Modifier // Slim
            ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous Month") }

            IconButton(
                onClick = onNextMonth,
                modifier = if (compact) Modifier.height(navIconSize).width(navIconSize) else Modifier // Slim
            ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next Month")  }
        }
    }
}
