/*
 * Copies the recurrence rule of the client record that a move pick points to into the state: a
 * quote's schedule rule for quote jobs, or the lead visit rule for lead visits.
 */
package com.solsaza.ui.schedule

import androidx.compose.runtime.MutableState
import com.solsaza.logic.ClientManager
import com.solsaza.logic.schedule.ScheduleMovePick

private fun resolveRecurrenceRuleForMove(
    movePick: ScheduleMovePick?,
    recurrenceRuleState: MutableState<String?>,
) {
    val rule =
        when (movePick) {
            is ScheduleMovePick.QuoteJob ->
                ClientManager.getAllClients()
                    .find { it.id == movePick.clientId }
                    ?.quotes
                    ?.find { it.quoteId == movePick.quoteId }
                    ?.scheduleRecurrenceRule
            is ScheduleMovePick.LeadVisit ->
                ClientManager.getAllClients().find { it.id == movePick.clientId }?.leadVisitRecurrenceRule
            // Without a pick the current value is kept, but an unmatched client or quote clears it
            // to null.
            null -> recurrenceRuleState.value
        }
    recurrenceRuleState.value = rule
}
