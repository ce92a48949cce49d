/*
 * Draws one row of weekday letters for the schedule calendar, in the order that
 * ScheduleCalendarWeek.weekdayLetterLabels returns for the given week-start flag.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.ScheduleCalendarWeek
import com.welbelix.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

// Header row that lays out the weekday letters across the top of the calendar.
@Composable
fun DaysOfWeekHeader(
    weekStartsOnMonday: Boolean = false
) {
    // Setting lineHeight equal to fontSize and turning off font padding keeps each text box close
    // to the glyph height, which helps the letters stay within the row's 22dp cap.
    val headerStyle = TextStyle(
        fontSize = AppTextSizes.sm,
        fontWeight = FontWeight.Bold,
        lineHeight = AppTextSizes.sm,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )

    // heightIn sets only a maximum, so the row shrinks to the text height when the text is shorter
    // than 22dp.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(max = 22.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each label gets weight 1f, so the row's width is split evenly among the labels, whatever
        // their count.
        ScheduleCalendarWeek.weekdayLetterLabels(weekStartsOnMonday).forEach { day ->
            Text(
                text = day,
                modifier = Modifier.weight(1f),
                color = textDim,
                textAlign = TextAlign.Center,
                style = headerStyle
            )
        }
    }
}
