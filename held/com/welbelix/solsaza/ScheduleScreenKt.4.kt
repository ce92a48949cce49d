/*
 * Draws the booking-mode header of the schedule screen: a quote line, an unschedule button shown
 * only while a move session exists, and an exit button. All state comes in as caller-owned
 * MutableState holders. The row reads the move session and writes the pending-unschedule pick and
 * the two date fields. The unschedule button does not change the schedule itself; it only records
 * the active pick in pendingUnscheduleFromMovePick.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.electricCyan
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes
import java.time.LocalDate

/**
 * Held in a top-level val, so the Button receives the same content lambda instance on every
 * recomposition.
 */
private val unscheduleButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = UiCopy.Schedule.unscheduleButton,
        fontSize = AppTextSizes.sm,
        fontWeight = FontWeight.SemiBold
    )
}

private val exitBookingLabel: @Composable RowScope.() -> Unit = {
    Text(UiCopy.Schedule.exitBookingMode, fontSize = AppTextSizes.sm, fontWeight = FontWeight.Bold)
}

// Header row shown in booking mode: quote line, optional unschedule button and exit button.
@Composable
private fun BookingQuoteRow(
    focusQuoteId: String,
    onExitBookingMode: () -> Unit,
    scheduleMoveSession: MutableState<ScheduleMoveSession?>,
    scheduleMovePick: MutableState<ScheduleMovePick?>,
    pendingUnscheduleFromMovePick: MutableState<ScheduleMovePick?>,
    scheduleMonthGridFocusDate: MutableState<LocalDate?>,
    selectedDate: MutableState<LocalDate?>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the quote text all leftover width, so the buttons keep their natural
        // size at the row's end.
        Text(
            text = UiCopy.Schedule.bookingQuoteLine(focusQuoteId),
            modifier = Modifier.weight(1f),
            color = electricCyan,
            fontSize = AppTextSizes.sm,
            fontWeight = FontWeight.SemiBold,
        )
        // Reading .value here makes the row recompose when a move session starts or ends, adding
        // or removing the button.
        if (scheduleMoveSession.value != null) {
            // If scheduleMoveActivePick returns null, the click leaves
            // pendingUnscheduleFromMovePick unchanged.
            Button(
                onClick = {
                    scheduleMoveActivePick(scheduleMoveSession, scheduleMovePick)?.let { p ->
                        pendingUnscheduleFromMovePick.value = p
                    }
                },
                modifier = Modifier.heightIn(min = 36.dp),
                shape = RoundedCornerShape(8.dp),
                colors = SolsaZaFilledPrimaryButtonColors(),
                contentPadding = PaddingValues(
                    horizontal = 8.dp,
                    vertical = 4.dp,
                ),
                content = unscheduleButtonLabel,
            )
        }
        // Both date fields are reset before onExitBookingMode runs, so the caller never sees
        // booking mode closed with a date still set.
        TextButton(
            onClick = {
                // Clear the date focus before leaving booking mode.
                scheduleMonthGridFocusDate.value = null
                selectedDate.value = null
                onExitBookingMode()
            },
            content = exitBookingLabel,
        )
    }
}
