/*
 * Draws the action strip of a pending schedule move: a hint line chosen by whether a move pick is
 * set, then a row of buttons chosen by whether a move session is set. Nothing is scheduled or
 * cleared here directly; each button either writes one of the shared state holders passed in or
 * hands them to a helper. With a session, the row offers unschedule, next slot and finish, each as
 * a filled button; without one, it offers unschedule and an outlined cancel that clears the pick.
 * Because the states are read during composition, any write to them, from here or elsewhere,
 * recomposes this strip.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.graphiteText
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.theme.AppTextSizes
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Action area shown while a schedule move is pending: a hint line and the buttons for
// unscheduling, stepping to the next open slot, finishing or cancelling the move.
@Composable
private fun scheduleActionsContent(
    today: LocalDate,
    schedulingWorkDays: Set<LocalDate>,
    selectedDate: MutableState<LocalDate>,
    scheduleMonthGridFocusDate: MutableState<LocalDate>,
    scheduleMovePick: MutableState<ScheduleMovePick?>,
    scheduleMoveSession: MutableState<ScheduleMoveSession?>,
    scheduleMoveSlotIndex: MutableIntState,
    pendingUnscheduleFromMovePick: MutableState<ScheduleMovePick?>,
    pendingPastScheduleCommit: MutableState<PendingPastScheduleCommit?>,
    onQuoteScheduleClearedOnDay: (Long, LocalDate) -> Unit,
    onLeadVisitArtifactsOnlyClearedOnDay: (Long, LocalDate) -> Unit,
    onScheduled: () -> Unit,
    snackbarScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    pendingCalendarHandoff: MutableState<PendingScheduleCalendarHandoff?>,
) {
    // The fill width and 8dp by 4dp padding apply to the hint and the button row alike, so both
    // share the same inset edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // Reading the state once into a local gives one consistent value for this pass and
        // subscribes the composable, so setting or clearing the pick swaps the hint text.
        val pick = scheduleMovePick.value

        // The first hint shows only while a pick is set; once it is null, which the cancel button
        // below causes, the second hint shows even if no session exists.
        Text(
            text = if (pick != null) {
                "Tap a work day on the calendar to place this job in the first open time slot."
            } else {
                "Tap “Next available slot” for another time that day, or tap another work day to move it again."
            },
            modifier = Modifier.fillMaxWidth(),
            color = graphiteText,
            fontSize = AppTextSizes.sm,
            fontWeight = FontWeight.SemiBold,
            lineHeight = AppTextSizes.lineSubtitle,
        )
        // Keeps a fixed 4dp gap between the hint and the buttons in both branches.
        Spacer(Modifier.height(4.dp))

        // Copying the state into a local val lets the null check below smart-cast, which a direct
        // read of the mutable value would not allow.
        val session = scheduleMoveSession.value
        // The branch depends only on the session, not on the pick, so the three-button row can
        // appear while the hint still reflects a set pick.
        if (session != null) {
            // Stepping needs somewhere else to go: with one slot the button is disabled, with two
            // or more it is enabled, so a session holding three slots can be stepped and one
            // holding one cannot.
            val canNext = session.slots.size > 1
            // Each child takes weight 1f, so the three buttons split the width into equal thirds
            // with 6dp between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The click resolves the active pick from session and pick together; only a
                // non-null result is stored as pending, and a null result makes the tap do
                // nothing.
                Button(
                    onClick = {
                        scheduleMoveActivePick(scheduleMoveSession, scheduleMovePick)?.let { p ->
                            pendingUnscheduleFromMovePick.value = p
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                ) {
                    // maxLines = 1 keeps a long label on a single line so the row height stays at
                    // its 40dp minimum instead of growing.
                    Text(
                        "Unschedule from calendar",
                        color = Color.White,
                        fontSize = AppTextSizes.sm,
                        maxLines = 1,
                    )
                }
                // Every state holder and callback is forwarded by name, leaving the choice of the
                // next slot and any follow-up to the helper; when canNext is false the button is
                // disabled and this click never runs.
                Button(
                    onClick = {
                        advanceMoveSessionSlot(
                            scheduleMoveSession = scheduleMoveSession,
                            scheduleMoveSlotIndex = scheduleMoveSlotIndex,
                            today = today,
                            onQuoteScheduleClearedOnDay = onQuoteScheduleClearedOnDay,
                            snackbarScope = snackbarScope,
                            onLeadVisitArtifactsOnlyClearedOnDay = onLeadVisitArtifactsOnlyClearedOnDay,
                            onScheduled = onScheduled,
                            pendingPastScheduleCommit = pendingPastScheduleCommit,
                            schedulingWorkDays = schedulingWorkDays,
                            snackbarHostState = snackbarHostState,
                            pendingCalendarHandoff = pendingCalendarHandoff,
                            scheduleMonthGridFocusDate = scheduleMonthGridFocusDate,
                            selectedDate = selectedDate,
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp),
                    enabled = canNext,
                    shape = RoundedCornerShape(8.dp),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                ) {
                    // White text matches the filled primary button colors used on each button in
                    // this row.
                    Text(
                        "Next available slot",
                        color = Color.White,
                        fontSize = AppTextSizes.sm,
                        maxLines = 1,
                    )
                }
                // Finishing gets only the session, the slot index, the snackbar pair and
                // onScheduled; the pick, dates and pending commit states are not passed.
                Button(
                    onClick = {
                        finishScheduleMoveSessionFromUi(
                            onScheduled = onScheduled,
                            scheduleMoveSession = scheduleMoveSession,
                            scheduleMoveSlotIndex = scheduleMoveSlotIndex,
                            snackbarScope = snackbarScope,
                            snackbarHostState = snackbarHostState,
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                ) {
                    // Same single-line white label style as the other two filled buttons.
                    Text(
                        "Finish",
                        color = Color.White,
                        fontSize = AppTextSizes.sm,
                        maxLines = 1,
                    )
                }
            }
        } else {
            // With no session there are two weighted buttons, so each takes half the width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same handler as the unschedule button in the session row, so the tap has the
                // same effect whichever row is shown.
                Button(
                    onClick = {
                        scheduleMoveActivePick(scheduleMoveSession, scheduleMovePick)?.let { p ->
                            pendingUnscheduleFromMovePick.value = p
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                ) {
                    // Label and style repeat the session row so the unschedule action looks the
                    // same in both states.
                    Text(
                        "Unschedule from calendar",
                        color = Color.White,
                        fontSize = AppTextSizes.sm,
                        maxLines = 1,
                    )
                }
                // Cancel only sets the pick to null; the session is already null in this branch,
                // and no other state is touched.
                OutlinedButton(
                    onClick = { scheduleMovePick.value = null },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                ) {
                    // No color is set, so the label uses the outlined button's default content
                    // color, setting cancel apart from the filled actions.
                    Text(
                        "Cancel",
                        fontSize = AppTextSizes.sm,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
