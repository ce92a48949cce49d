/*
 * Checks a proposed booking slot for overlaps and shows either a plain save button or a conflict
 * warning card followed by a save button. ConflictEngine.checkOverlap produces a ConflictResult,
 * and the when block picks the layout from it. When a conflict is found, its isInternalConflict
 * flag sets three things together: the accent colour, the explanation sentence and whether saving
 * is allowed. Both save buttons call the caller's onSafeToSave, and the feedback icon on the card
 * calls onFeedbackTrigger.
 */
package com.welbelix.solsaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.logic.calendar.ConflictEngine
import com.solsaza.logic.calendar.ConflictResult
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaPrimaryCtaBorder
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

/**
 * proposedDurationMinutes defaults to 120, and onFeedbackTrigger defaults to a no-op, so the
 * feedback icon still shows but does nothing unless a handler is passed.
 */
@Composable
fun BookingValidationView(
    proposedTime: Long,
    proposedDurationMinutes: Int = 120,
    allEvents: List<IndAppointment>,
    onSafeToSave: () -> Unit,
    onFeedbackTrigger: () -> Unit = {},
) {
    // The overlap check is cached across recompositions and reruns only when the time, the
    // duration or the event list changes. Keys are compared with equals, so a new list with the
    // same appointments in the same order does not trigger a new check.
    val conflictStatus = remember(proposedTime, proposedDurationMinutes, allEvents) {
        ConflictEngine.checkOverlap(proposedTime, proposedDurationMinutes, allEvents)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each shown branch draws its own save button, so the button's enabled state depends only
        // on the branch taken.
        when (conflictStatus) {
            is ConflictResult.None -> {
                // With no overlap the button is always enabled and sits at the trailing edge of
                // the column.
                Button(
                    onClick = onSafeToSave,
                    modifier = Modifier
                        .align(Alignment.End)
                        .height(40.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) {
                }
            }

            is ConflictResult.Found -> {
                // Read once here because the colour, the explanation text and the button state
                // below must all agree. For example, true gives the error colour, the "another
                // appointment from this app" text and a disabled button.
                val internalConflict = conflictStatus.isInternalConflict
                // An internal conflict uses the theme's error colour, and any other conflict uses
                // the tertiary colour, so the two kinds look different.
                val conflictAccent =
                    if (internalConflict) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary

                // The card's fill is the accent at 5% opacity and its border is the accent at 50%,
                // which keeps the card tinted but readable.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = conflictAccent.copy(alpha = 0.05f),
                    border = BorderStroke(1.dp, conflictAccent.copy(alpha = 0.5f)),
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Default.Warning,
                                contentDescription = "Conflict",
                                modifier = Modifier.size(24.dp),
                                tint = conflictAccent,
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            // weight(1f) gives the text column all the width left after the icon
                            // and spacer, which pushes the feedback button to the row's end.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "Scheduling conflict",
                                    color = conflictAccent,
                                    fontSize = AppTextSizes.sm,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = UiCopy.BookingValidation.existingEvent(
                                        conflictStatus.conflictingEvent.title,
                                    ),
                                    color = graphiteText,
                                    fontSize = AppTextSizes.sm,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                            // The report button appears for both conflict kinds, and its icon is
                            // drawn at 70% of the accent's opacity.
                            IconButton(onClick = onFeedbackTrigger) {
                                Icon(
                                    imageVector = Icons.Default.Feedback,
                                    contentDescription = "Report scheduling issue",
                                    tint = conflictAccent.copy(alpha = 0.7f),
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // The same flag that set the colour also picks this sentence, so the
                        // wording always matches the accent.
                        Text(
                            text = if (internalConflict) {
                                "This time overlaps another appointment from this app."
                            } else {
                                "This time overlaps a personal or system calendar event."
                            },
                            color = textDim,
                            fontSize = AppTextSizes.sm,
                            lineHeight = AppTextSizes.lineSubtitle,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Saving is blocked only for a conflict with this app's own appointments. An
                // overlap with a personal or system calendar event leaves the button enabled, so
                // the user is warned but can still save. SolsaZaPrimaryCtaBorder gets the same
                // flag, so the border follows the enabled state.
                Button(
                    onClick = onSafeToSave,
                    modifier = Modifier
                        .align(Alignment.End)
                        .height(40.dp),
                    enabled = !internalConflict,
                    shape = RoundedCornerShape(8.dp),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                    border = SolsaZaPrimaryCtaBorder(!internalConflict),
                ) { }
            }
        }
    }
}
