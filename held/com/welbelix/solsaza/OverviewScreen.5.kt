/*
 * Renders the inner body of a job card as a padded vertical stack: a title line, optional time and
 * subtitle lines, a status badge, and then one of two action layouts. The caller supplies every
 * string, the badge colour and every click handler. The composable keeps no state and only
 * forwards taps to those lambdas. The calendarOnly flag chooses between a single scheduling prompt
 * and the full set of quote, client, schedule and call buttons.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbelix.solsaza.ui.contrastTextOnBackground
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.safetyYellow
import com.welbelix.solsaza.ui.textDim
import com.solsaza.logic.QuoteStatus
import com.solsaza.ui.theme.AppTextSizes

// Part of the overview screen's file: the body of today's job card, showing the
// job's times, status badge, and the schedule, quote and call actions.
@Composable
private fun ColumnScope.todayJobCardContent(
    line: String,
    scheduledTimeLine: String?,
    subtitle: String?,
    calendarOnly: Boolean,
    nextStepLine: String?,
    statusColor: Color,
    quoteStatus: QuoteStatus,
    onSchedule: () -> Unit,
    onOpenQuote: () -> Unit,
    onOpenClient: () -> Unit,
    quotePrimaryActionLabel: String,
    onCall: () -> Unit,
    phone: String
) {
    // The 6 dp gap is placed only between children that are actually emitted, so a skipped
    // optional line leaves no empty space.
    Column(
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(line, fontWeight = FontWeight.SemiBold, color = graphiteText)
        // isNullOrBlank treats null, an empty string and whitespace-only text alike, so a value of
        // "  " produces no line. Inside the branch the value is smart-cast to non-null.
        if (!scheduledTimeLine.isNullOrBlank()) {
            Text(
                text = scheduledTimeLine,
                fontSize = AppTextSizes.sm,
                fontWeight = FontWeight.Medium,
                color = textDim
            )
        }
        // The subtitle follows the same hide-when-blank rule as the time line, but it is drawn
        // without the Medium weight.
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                fontSize = AppTextSizes.sm,
                color = textDim
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                "Status: ",
                fontSize = AppTextSizes.button,
                color = textDim
            )
            // The badge fill is statusColor, and the label colour is derived from that same value
            // by contrastTextOnBackground, so the text follows whatever colour the caller passes.
            Surface(
                color = statusColor,
                shape = RoundedCornerShape(4.dp)
            ) {
                // The display name is upper-cased and capped at one line with a fixed 9 sp size,
                // so a long name cannot make the badge grow taller.
                Text(
                    quoteStatus.displayName.uppercase(),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = contrastTextOnBackground(statusColor),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.5.sp,
                    maxLines = 1
                )
            }
        }
        // When calendarOnly is true, only the prompt and the Schedule button appear. nextStepLine,
        // quotePrimaryActionLabel, onOpenQuote, onOpenClient, onCall and phone go unused in that
        // case.
        if (calendarOnly) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // weight(1f) gives the prompt all width left after the button is measured. The
                // text wraps instead of squeezing the button, which stays at the right edge.
                Text(
                    "Schedule this job",
                    modifier = Modifier.weight(1f),
                    fontSize = AppTextSizes.sm,
                    color = safetyYellow,
                    fontWeight = FontWeight.Medium,
                    lineHeight = AppTextSizes.lineSubtitle
                )
                Button(onClick = onSchedule) {
                    Icon(Icons.Default.Schedule, null, modifier = Modifier.padding(end = 4.dp))
                    Text("Schedule", maxLines = 1)
                }
            }
        } else {
            // The next-step hint exists only in the full layout, and it is skipped when null or
            // blank like the lines above it.
            if (!nextStepLine.isNullOrBlank()) {
                Text(
                    nextStepLine,
                    fontSize = AppTextSizes.sm,
                    color = safetyYellow,
                    fontWeight = FontWeight.Medium,
                    lineHeight = AppTextSizes.lineSubtitle
                )
            }
            // spacedBy with Alignment.End both spaces the buttons 4 dp apart and packs them
            // against the right edge of the full-width row.
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End)
            ) {
                Button(onClick = onOpenQuote) {
                    Icon(Icons.Default.Description, null, modifier = Modifier.padding(end = 4.dp))
                    Text(quotePrimaryActionLabel, maxLines = 1)
                }
                Button(onClick = onOpenClient) {
                    Icon(Icons.Default.Person, null, modifier = Modifier.padding(end = 4.dp))
                    Text("Client", maxLines = 1)
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End)
            ) {
                Button(onClick = onSchedule) {
                    Icon(Icons.Default.Schedule, null, modifier = Modifier.padding(end = 4.dp))
                    Text("Schedule", maxLines = 1)
                }
                // The Call button is disabled when phone is empty or whitespace, so onCall can
                // only fire from here when there is a non-blank number.
                Button(onClick = onCall, enabled = phone.isNotBlank()) {
                    Icon(Icons.Default.Call, null, modifier = Modifier.padding(end = 4.dp))
                    Text("Call", maxLines = 1)
                }
            }
        }
    }
}
